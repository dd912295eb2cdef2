/*
 * Shows a searchable list of DialPlan entries through the adapter owned by the AssistantActivity
 * singleton. Text typed in the search field is passed to the adapter's filter, and the clear
 * button empties the field, which clears the filter. Tapping a row stores that row's DialPlan in
 * the activity's selectedCountry and then goes back through the activity.
 * AssistantActivity.getInstance() must return a live instance before onCreateView runs.
 */
package org.lanvolia.assistant;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.linphone.core.DialPlan;
import org.lanvolia.R;

public class CountryListFragment extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    private AssistantActivity.CountryListAdapter countryAdapter;
    private ListView countryListView;
    private EditText searchField;
    private ImageView clearSearchButton;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.clearSearchField) {
            // Emptying the text fires the watcher, which filters the adapter with an empty string.
            searchField.setText("");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.assistant_country_list, container, false);

        countryAdapter = AssistantActivity.getInstance().getCountryListAdapter();
        // The adapter is shared with the activity, so it is given this fragment's inflater each
        // time the view is created.
        countryAdapter.setInflater(inflater);

        searchField = view.findViewById(R.id.search_country);
        clearSearchButton = view.findViewById(R.id.clearSearchField);
        clearSearchButton.setOnClickListener(this);

        countryListView = view.findViewById(R.id.countryList);
        countryListView.setAdapter(countryAdapter);
        countryListView.setOnItemClickListener(this);

        searchField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(
                            CharSequence s, int start, int before, int count) {
                        countryAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

        // Runs after the watcher is attached, so the shared adapter is filtered with empty text
        // and any filter left from an earlier visit is reset.
        searchField.setText("");

        return view;
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        // Each row view is expected to carry its DialPlan as its tag; any other tag makes this
        // cast throw.
        AssistantActivity.getInstance().selectedCountry =
                (DialPlan) view.getTag();
        AssistantActivity.getInstance().onBackPressed();
    }
}
