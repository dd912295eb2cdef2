/*
 * Full-screen dialog fragment that lists call rates for four common countries and offers to skip
 * or to open the full rate screen. onCreateView builds the list and adapter. It then starts four
 * one-shot Realtime Database queries under full_rate_db/minimum_rate, one per ISO code from
 * LinphoneActivity.countryIsoList. Each result appends matching CountryRate rows to the shared
 * list and refreshes the adapter. onDestroy calls removeEventListener for the shared listener on
 * the base reference.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rates.CountryRate;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class TalkToLovedFragment extends DialogFragment {
    private TextView skipText, moreRatesText;

    private RecyclerView countryRecycler;
    private RecyclerView.Adapter adapter;
    private List<CountryRate> countryList;
    ValueEventListener rateListener;
    DatabaseReference ratesQuery;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the fragment's dialog is created, so the
        // full-screen theme takes effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk_to_your_loved_dialog,
                container, false);

        skipText = view.findViewById(R.id.btnTextSkip);
        moreRatesText = view.findViewById(R.id.txt_view_more_rates);

        countryRecycler = view.findViewById(R.id.common_country_recycler_view);
        countryRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
        countryRecycler.setLayoutManager(layoutManager);
        // One list is shared by the adapter and all four query callbacks. Rows are appended in
        // whatever order the queries answer.
        countryList = new ArrayList<>();

        FirebaseDatabase database = null;
        // Uses the database instance for a specific URL rather than the app's default database.
        database = FirebaseDatabase.getInstance("https://lanvolia-call-rates.firebaseio.com");
        ratesQuery = database.getReference().child("full_rate_db/minimum_rate");
        rateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A query with no matching iso yields a snapshot that does not exist, so it adds
                // nothing and skips the refresh.
                if (dataSnapshot.exists()) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        String name = snapshot.getKey();
                        // Each child key is the country name, and iso and rate are read by path
                        // through the parent snapshot. Both fields must be present, since getValue
                        // returns null for a missing path.
                        String iso = dataSnapshot.child(name + "/iso").getValue().toString();
                        String rate = dataSnapshot.child(name + "/rate").getValue().toString();
                        CountryRate country = new CountryRate(iso, name, rate);
                        countryList.add(country);
                    }
                    // Called once per query that found data, so the list can redraw up to four
                    // times.
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        };
        // Look up the rates of the first four common countries by ISO code.
        for (int k = 0; k < 4; k++) {
            // countryIsoList must hold at least four entries. Each query keeps only children whose
            // iso equals that code and calls rateListener once.
            ratesQuery.orderByChild("iso").equalTo(LinphoneActivity.countryIsoList.get(k)).addListenerForSingleValueEvent(rateListener);

        }

        // Database callbacks are delivered on the main thread after onCreateView returns, so
        // adapter is already set when onDataChange calls notifyDataSetChanged.
        adapter = new CountryCostAdapter(countryList, getContext());
        countryRecycler.setAdapter(adapter);

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        moreRatesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full call-rates screen through LinphoneActivity before closing.
                LinphoneActivity.instance().displayCallRates();
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // rateListener and ratesQuery are both set in onCreateView, so this check only skips the
        // removal when no view was ever created.
        if (rateListener != null)
            ratesQuery.removeEventListener(rateListener);
    }
}
