/*
 * Runs the screen where the user enters a new phone number and picks a country from a right-hand
 * drawer before SMS verification. onCreateView wires the views, shows the stored number and
 * country from the "SaveUserDetails" and "get_contry_name" preferences, and builds the searchable
 * country list. Choosing a country rewrites the "+code" label and saves the choice under the
 * "_temp" keys. requestSmsVerification combines that label with the typed digits, saves the result
 * as "mNumber_temp" and opens the SMS verification screen. The static instance is set in
 * onCreateView and cleared in onDestroyView.
 */
package org.lanvolia.settings_new;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import app.styles.CountryAdapter;
import app.styles.CountryItem;

import callbacks.BooleanCallback;
import callbacks.CallbackHelper;

import ui.NumberChangeWarningDialog;

public class ChangePhoneEnterFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener {
    /**
     * Set in onCreateView and set back to null in onDestroyView, so other code sees it non-null
     * only while this fragment's view exists.
     */
    public static ChangePhoneEnterFragment instance;
    TextView currentNumberView,allRightsTextView,contactsButton,goBackView, codePrefixView, countryNameView,
    closeDrawerView,manualEnterCodeView;
    EditText phoneNumberInput;
    ImageView backButton, detailButton;
    private String[] countryNamesCopy;
    String[] countryNames;
    public DrawerLayout drawerLayout;
    ArrayList<CountryItem> countryItems;
    CountryAdapter countryAdapter;
    private ListView countryList;
    TextView flagView;
    SearchView    searchView;
    String dialingCode, countryIso, countryName;

    /**
     * Hides the keyboard through whatever view currently has focus in the activity; does nothing
     * when no view is focused.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
                if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only when both arguments are non-null and the input method manager reports that
     * it hid the keyboard; onClick uses that result to decide whether to also call hideKeyboard.
     */
    public static boolean hideSoftKeyboard(Context context, View view) {
        if (null != context && null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            return  inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Method to Check if the app has internet access or not
     * @param cntx context used to reach the connectivity service
     * @return - True || False
     */
    public boolean isNetworkConnected(Context cntx) {
        // Gives false when there is no active network or the active one is not connected.
        ConnectivityManager cm = (ConnectivityManager) cntx.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public void requestSmsVerification() {
        String newNumber;
        // Keeps only the digits, so "(0) 12-345" becomes "012345"; if no digits remain, the user
        // gets a toast and nothing is stored.
        newNumber = phoneNumberInput.getText().toString().replaceAll("\\D+","");
        if(newNumber.isEmpty()){
            Toast.makeText(this.getActivity(),"Please Enter Numbers",Toast.LENGTH_SHORT).show();
        }
        else{
            String firstDigit = String.valueOf(newNumber.charAt(0));
            // Only one leading zero is removed: "012345" becomes "12345", but "0012" becomes
            // "012".
            if (String.valueOf(newNumber.charAt(0)).equals("0")){
                //Strip leading zero if present
                newNumber = newNumber.substring(1);
            }
            if (isNetworkConnected(getActivity())) {
                // "N/A" is the default for a missing key, so it marks "no number stored" in the
                // checks below.
                SharedPreferences temp_store = this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                final String phone_number = temp_store.getString("mNumber","N/A");

                final String phoneNumber_temp = temp_store.getString("mNumber_temp","N/A");
                // A verification SMS was already requested for this same number
                if(!(phone_number.equals(phoneNumber_temp)) && !phoneNumber_temp.equals("N/A")
                        && phoneNumber_temp.equals(codePrefixView.getText().toString().replace("+","") + newNumber)) {
                        final  SharedPreferences.Editor editor= this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                        // Marks the verification page with "N/A", where a fresh request below uses
                        // "auto".
                        editor.putString("checkSmsChgnPage","N/A");
                        editor.apply();
                        LinphoneActivity.instance().displaySmsVerification();
                        Toast.makeText(getActivity(),
                                "Already sent an SMS verification. Please use that or request a new SMS verification by clicking RE-SEND SMS",
                                Toast.LENGTH_LONG).show();

                } else {
                    final SharedPreferences.Editor editor = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                    // Stored as the dialing code without "+" plus the digits, e.g. "+1" and
                    // "12345" give "112345". This is the same format compared above and shown with
                    // a "+" prefix in onCreateView.
                    editor.putString("mNumber_temp", codePrefixView.getText().toString().replace("+", "") + newNumber);
                    editor.putString("checkSmsChgnPage", "auto");
                    // apply() updates the in-memory preferences at once, so the verification
                    // screen opened next can read these values.
                    editor.apply();
                    LinphoneActivity.instance().displaySmsVerification();
                }
            } else {
                // Guards against the fragment being detached before the toast is shown.
                if (getActivity() != null){
                    Toast.makeText(getActivity(),"Check Your Connectivity",Toast.LENGTH_SHORT).show();}
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch matches a different view id registered in onCreateView.
        if (v.getId() == R.id.goBackToSettings){
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displaySettings();
        }
        if (v.getId() == R.id.textView7){
            // Checks the raw text length, so input with no digits still opens the warning dialog;
            // the digit check happens in requestSmsVerification.
            if(phoneNumberInput.getText().toString().length() > 0){
                NumberChangeWarningDialog alert = new NumberChangeWarningDialog();
                alert.create(getActivity(), "contacts");
                alert.show();
            }else{
                if (getActivity() != null){
                    Toast.makeText(getActivity(),"Please Enter New Phone Number",Toast.LENGTH_SHORT).show();}
            }
        }
        if(v.getId() == R.id.detail12) {
            // The flag button and the country name both toggle the country drawer the same way.
            if ( drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else{
                // Clears any earlier query, and the fresh adapter over the full countryItems list
                // drops any earlier filter, so the whole list shows each time the drawer opens.
                searchView.setQuery("", false);
                searchView.performClick();
                searchView.requestFocus();
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                drawerLayout.openDrawer(Gravity.RIGHT);
                countryAdapter = new CountryAdapter(getActivity(), countryItems);
                countryList.setAdapter(countryAdapter);
                drawerLayout.openDrawer(Gravity.RIGHT);
                // Hides the keyboard using the clicked view's window; if that succeeds, also hides
                // it through the focused view.
                if(hideSoftKeyboard(getActivity(),v)){
                    hideKeyboard();
                }
            }
        }
        if(v.getId() == R.id.CountryName2) {
            if ( drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else{
                searchView.setQuery("", false);
                searchView.performClick();
                searchView.requestFocus();
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                drawerLayout.openDrawer(Gravity.RIGHT);
                countryAdapter = new CountryAdapter(getActivity(), countryItems);
                countryList.setAdapter(countryAdapter);
                drawerLayout.openDrawer(Gravity.RIGHT);
                if(hideSoftKeyboard(getActivity(),v)){
                    hideKeyboard();
                }
            }
        }
        if ( v.getId() == R.id.textView16) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        if ( v.getId() == R.id.backtoSettings) {
                LinphoneActivity.instance().displaySettings();

        }
        // Opens SMS verification without a new request, but only when a pending number different
        // from the confirmed one is already stored.
        if(v.getId() == R.id.manualEnterCode){
            SharedPreferences temp_store = this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            final String phone_number = temp_store.getString("mNumber","N/A");
            final String phoneNumber_temp = temp_store.getString("mNumber_temp","N/A");
            if(!(phone_number.equals(phoneNumber_temp)) && !phoneNumber_temp.equals("N/A")) {
                final  SharedPreferences.Editor editor= this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                editor.putString("checkSmsChgnPage","N/A");
                editor.apply();
                LinphoneActivity.instance().displaySmsVerification();

            } else {
                Toast.makeText(getActivity(),"Please enter your new mobile number and click Continue",Toast.LENGTH_LONG).show();
            }
        }

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container.
        View view = inflater.inflate(R.layout.change_phone_enter, container, false);
        instance = this;

        currentNumberView = (TextView)view.findViewById(R.id.currentNuber);
        allRightsTextView = (TextView)view.findViewById(R.id.allRightsText);
        contactsButton = (TextView)view.findViewById(R.id.textView7);
        contactsButton.setOnClickListener(this);
        goBackView = (TextView)view.findViewById(R.id.goBackToSettings);
        goBackView.setOnClickListener(this);
        backButton = (ImageView)view.findViewById(R.id.backtoSettings);
        backButton.setOnClickListener(this);
        closeDrawerView = (TextView)view.findViewById(R.id.textView16);
        closeDrawerView.setOnClickListener(this);
        manualEnterCodeView = (TextView)view.findViewById(R.id.manualEnterCode);
        manualEnterCodeView.setOnClickListener(this);

        flagView = (TextView)view.findViewById(R.id.conFlag2);
        countryNameView = (TextView)view.findViewById(R.id.CountryName2);
        countryNameView.setOnClickListener(this);
        phoneNumberInput = (EditText)view.findViewById(R.id.editText1);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout12);
        codePrefixView = (TextView)view.findViewById(R.id.textView5);
        detailButton = (ImageView) view.findViewById(R.id.detail12);
        detailButton.setOnClickListener(this);
        searchView = (SearchView) view.findViewById(R.id.searchName1);
        SharedPreferences temp_store = this.getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);

        final String phone_number = temp_store.getString("mNumber","N/A");

        // Reads the saved country; the drawer selection writes separate "_temp" keys, so these
        // three values are not changed by this screen.
        SharedPreferences settings_try_1 =  this.getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
        countryIso = settings_try_1.getString("country","N/A");
        countryName = settings_try_1.getString("countryName","N/A");
        dialingCode = settings_try_1.getString("country_code","N/A");
        // Stored numbers have no "+", so it is added for display.
        if(!phone_number.equals("N/A")) {
            currentNumberView.setText("+" + phone_number + " ");
        }
        if(!countryIso.equals("N/A")) {
            countryNameView.setText(countryName);
            codePrefixView.setText("+" + dialingCode);
            // The flag drawable is looked up by the lowercased ISO code; getIdentifier returns 0
            // when no drawable has that name.
            int id = this.getActivity().getResources().getIdentifier(countryIso.toLowerCase(), "drawable", this.getActivity().getPackageName());
            flagView.setBackgroundResource(id);
        }
        countryList = (ListView) view.findViewById(R.id.listCountry12);
        countryNamesCopy = getResources().getStringArray(R.array.countries);
        countryNames = getResources().getStringArray(R.array.countries);
        countryItems = new ArrayList<CountryItem>();
        // One CountryItem is made for each entry of R.array.countries, in array order.
        for ( int i = 0; i < countryNames.length; i++  ){
            CountryItem allItems = new CountryItem(countryNames[i]);
            countryItems.add(allItems);
        }
        countryAdapter = new CountryAdapter(getActivity(), countryItems);
        countryList.setAdapter(countryAdapter);

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id){
                CountryItem countryItem = countryItems.get(i);
                TextView nameTextView = (TextView) v.findViewById(R.id.custTxtView);
                TextView codeTextView = (TextView) v.findViewById(R.id.isonCode);
                TextView countryCodeTextView = (TextView) v.findViewById(R.id.conFalgCode);
                // Name, ISO code and dialing code are read from the tapped row's text views and
                // trimmed, so they match what the row shows.
                String countryName_temp = nameTextView.getText().toString().trim();
                String country_temp = codeTextView.getText().toString().trim();

                String PREFIX_temp = countryCodeTextView.getText().toString().trim();

                countryNameView.setText(countryName_temp);
                codePrefixView.setText("+"+PREFIX_temp);
                // Same drawable lookup as for the stored country, using the ISO code from the row.
                int id_temp = getActivity().getResources().getIdentifier(country_temp.toLowerCase(), "drawable", getActivity().getPackageName());
                flagView.setBackgroundResource(id_temp);
                // Saved under "_temp" keys so that "country", "countryName" and "country_code"
                // keep their earlier values.
                final SharedPreferences.Editor editor = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE).edit();
                editor.putString("country_temp", country_temp);
                editor.putString("countryName_temp", countryName_temp);
                editor.putString("country_code_temp", PREFIX_temp);
                editor.apply();
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // Looks up the framework's search button by its full "android:id/..." name so its icon can
        // be replaced; the close button and the text field below are found the same way.
        final int search_edit_id = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchViews = (ImageView) searchView.findViewById(search_edit_id);
        searchViews.setImageResource(R.drawable.zoom_contact_default_border);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        int id2 = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView close2 = (ImageView) searchView.findViewById(id2);
        close2.setImageResource(R.drawable.list_delete_over);
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(id);
        searchText.setTextColor(Color.WHITE);
        // Text size is set in density-independent units so it scales with screen density.
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // This anonymous listener is the one registered, so typing filters the country adapter on
        // each change; returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                countryAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // The boolean passed to the callback is ignored here.
        CallbackHelper.check(getActivity(), new BooleanCallback() {
            @Override
            public void onResult(boolean value) {
            }
        });
        // The back key pressed while the number field has focus returns to settings, and the event
        // is consumed by returning true.
        phoneNumberInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the back button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    LinphoneActivity.instance().updateNavigationState();
                    LinphoneActivity.instance().displaySettings();
                    return true;
                }
                return false;
            }
        });
        // Makes the root view focusable and gives it focus, so its key listener gets the back key
        // when the number field does not have focus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the back button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    LinphoneActivity.instance().updateNavigationState();
                    LinphoneActivity.instance().displaySettings();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static reference so code outside cannot reach a fragment whose view is gone.
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks that the activity exists before calling its instance.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }

    }
    /**
     * The fragment's own query listener filters the same way, but onCreateView registers the
     * anonymous listener on the SearchView instead.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        countryAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
