/*
 * Runs the screen that sends account credit to another phone number, with a contact picker and a
 * one-time-password confirmation step. onCreateView builds the form, fills a searchable contact
 * list through loadContacts and normalizeNumber, and routes every button to onClick. The update
 * button either uses a stored web password or first fetches one with WebPasswordTask, whose
 * success calls startTransfer. startTransfer cleans the recipient number and runs TransferTask,
 * which shows the server's result code; on an OTP request it saves the recipient and password so
 * the OTP confirm button can resend them with the code. The static instance, loadingDialog and
 * transferResponse are shared between the fragment and its tasks, so a LoadingDialog must exist
 * before each task is executed.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import app.sip.contact.ContactLookup;
import app.styles.LoadingDialog;
import app.rates.CountryNameResolver;
import session.UserSession;
import transfer.TransferRequestSender;
import api.ApiClient;
import ui.SuccessFailDialog;

/**
 * Fragment for transferring credit to another account.
 *
 */

public class TransferCreditFragment extends Fragment implements OnClickListener, OnItemSelectedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; WebPasswordTask and TransferTask check it
     * for null before touching the form after their background call.
     */
    public static TransferCreditFragment instance;

    SearchView contactSearch;
    private ListView contactListView;
    ImageView openContactsButton;
    LinearLayout contactLayout, otpLayout, mainLayout;
    /**
     * Recreated just before each task runs; both tasks show it in onPreExecute and dismiss it in
     * onPostExecute, so executing a task while it is null throws a NullPointerException.
     */
    LoadingDialog loadingDialog;
    TextView transferTabText, backButton, updateButton, enterOtpButton, confirmOtpButton;
    EditText passwordField, recipientField, otpField;
    /**
     * transferResponse is written by TransferTask on its background thread and read in its
     * onPostExecute; countryCode is the stored value used by normalizeNumber, "N/A" when none is
     * saved.
     */
    String transferResponse, countryCode;
    /**
     * Names and normalized numbers loaded through CountryNameResolver; a phone contact counts as
     * registered only when its name is in the first list and its number in the second.
     */
    private List<String> registeredNames, registeredNumbers;
    /**
     * Row strings built in loadContacts: a photo URI or "nopic", then "#_@", the name, ";@>" and
     * the raw number.
     */
    private List<String> contactEntries;
    private ContactsAdapter contactAdapter;
    TransferTask transferTask;
    /**
     * Sent as the transfer amount; it starts as "1" and is replaced by the spinner's text, such as
     * "5.00", whenever onItemSelected runs.
     */
    String selectedAmount = "1";
    Spinner amountSpinner;
    SharedPreferences passwordPrefs;
    /**
     * Read from SHARED_PREF_NEW_WEB_PASSWORD; when non-empty, the update button uses it directly
     * instead of calling the server.
     */
    String savedPassword = "";
    /**
     * webPassword must be non-empty for startTransfer to send anything; it is set from
     * savedPassword or by a successful WebPasswordTask.
     */
    String userName, webPassword = "";
    public String phoneNumber;
    ContactLookup contactStore;
    WebPasswordTask webPasswordTask;
    ScrollView transferScroll;


    /**
     * Takes the number to prefill into the recipient field when the view is created; a null number
     * leaves the field empty, as TextView.setText treats null as empty text.
     */
    public TransferCreditFragment(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    /**
     * Initialise the view.
     *
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tt_transfer_credit_2, container, false);
        instance = this;
        backButton = (TextView) view.findViewById(R.id.textView6);
        backButton.setOnClickListener(this);
        // Username of the first account, sent as the sender by both startTransfer and the OTP
        // confirm path.
        userName = UserSession.getInstance().getAccountUsername(0);
        transferScroll = (ScrollView) view.findViewById(R.id.transferLayout);
        otpLayout = (LinearLayout) view.findViewById(R.id.otpLayout);
        mainLayout = (LinearLayout) view.findViewById(R.id.trans_main_layout);
        // The screen starts on the transfer form, with the contact picker and the OTP panel
        // hidden.
        mainLayout.setVisibility(View.VISIBLE);
        contactLayout = (LinearLayout) view.findViewById(R.id.contactLayout);
        contactLayout.setVisibility(View.GONE);
        transferScroll.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        recipientField = (EditText) view.findViewById(R.id.editText2);
        recipientField.setText(phoneNumber);
        passwordField = (EditText) view.findViewById(R.id.editText1);
        otpField = (EditText) view.findViewById(R.id.enterOtp);
        updateButton= (TextView) view.findViewById(R.id.updateText);
        updateButton.setOnClickListener(this);
        openContactsButton = (ImageView) view.findViewById(R.id.openContacts);
        openContactsButton.setOnClickListener(this);
        transferTabText = (TextView) view.findViewById(R.id.goTotransfer);
        transferTabText.setOnClickListener(this);
        enterOtpButton = (TextView) view.findViewById(R.id.enterOTPTxt);
        enterOtpButton.setOnClickListener(this);
        confirmOtpButton = (TextView) view.findViewById(R.id.ConfimOTP);
        confirmOtpButton.setOnClickListener(this);
        amountSpinner = (Spinner) view.findViewById(R.id.dropDowntxt12);
        List<String> operatorList = new ArrayList<>();
        //Saved web password.
        passwordPrefs = getActivity().getSharedPreferences("SHARED_PREF_NEW_WEB_PASSWORD", 0); // 0 - for private mode
        // An empty value means no stored web password, which sends the update button through
        // WebPasswordTask.
        savedPassword = passwordPrefs.getString("NEW_WEB_PASSWORD","");
        //Country code>>>
        SharedPreferences countryPrefs = getActivity().getSharedPreferences("get_contry_name",0);
        // The "N/A" default makes normalizeNumber return every number unchanged.
        countryCode = countryPrefs.getString("country_code","N/A");
        //Initialise the registered contact lists.
        CountryNameResolver countryNameResolver = new CountryNameResolver(getActivity());
        // loadContacts runs only when registeredNames is non-null and uses both lists during its
        // scan.
        registeredNames = countryNameResolver.getContactNames(getActivity());
        registeredNumbers = countryNameResolver.getContacts(getActivity());
        contactEntries = new ArrayList<String>();

        // Fixed amount choices; the chosen text is sent as the amount.
        operatorList.add("1.00");
        operatorList.add("2.00");
        operatorList.add("5.00");
        operatorList.add("10.00");

        contactStore = new ContactLookup();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_credit, operatorList);

        amountSpinner.setAdapter(dataAdapter);
        amountSpinner.setOnItemSelectedListener(this);
        contactSearch = (SearchView) view.findViewById(R.id.searchContactName);
        contactListView  = (ListView) view.findViewById(R.id.loadContacts);
        //Check if it's contact upload or transfer load.
        boolean isContactUpload = false;
        if (getActivity() != null) {
            SharedPreferences checkIfContactUpload = getActivity().getSharedPreferences("CONTACT_UPLOAD_PREF", 0);
            isContactUpload = checkIfContactUpload.getBoolean("isContactUpload", false);
        }
        if (registeredNames != null) {
            // When the upload flag is set only registered contacts are listed; otherwise every
            // phone contact is listed.
            if(isContactUpload){
                loadContacts(view, false);
            } else{
                loadContacts(view, true);
            }
        } else {
            // Placeholder row in the same format, shown when no registered names are available.
            contactEntries.add(0, "nopic#_@No Talkwave Contacts;@>");
        }

        // Replaces any adapter loadContacts bound, over the same contactEntries list.
        contactAdapter = new ContactsAdapter(getActivity(), contactEntries, contactStore);
        contactListView.setAdapter(contactAdapter);
        // Search
        int searchPlateId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchPlate = (ImageView) contactSearch.findViewById(searchPlateId);
        searchPlate.setImageResource(R.drawable.zoom_contact_default_border);
        contactSearch.setOnSearchClickListener(new OnClickListener(){
            @Override
            public void onClick (View v) {

            }
        });
        int closePlateId = contactSearch.getContext()
                .getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeImage = (ImageView) contactSearch.findViewById(closePlateId);
        closeImage.setImageResource(R.drawable.list_delete_over);
        int searchTextId = contactSearch.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchEditText = (TextView) contactSearch.findViewById(searchTextId);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contactSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke filters the adapter; returning false keeps the SearchView's
                // default handling.
                contactAdapter.getFilter().filter(query);
                return false;
            }
        });

        //set click listener on list items
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Takes the number from the tapped row's conNumber view and removes spaces, e.g.
                // "+44 7700 123" becomes "+447700123"; startTransfer strips the remaining
                // non-digits later.
                String convNumber = ((TextView) view.findViewById(R.id.conNumber)).getText().toString().trim().replaceAll(" ", "");
                recipientField.setText(convNumber);
                // Clears the query so the full list shows next time, then returns to the transfer
                // form.
                contactSearch.setQuery("", false);
                contactLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        });

        //On back button press
        view.setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive the back key through the
        // OnKeyListener below.
        view.requestFocus();
        view.setOnKeyListener( new OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Only the ACTION_DOWN event navigates back and is consumed; the matching
                    // ACTION_UP falls through and returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        } );

        // Refreshes the hosting activity's navigation state for this screen; onResume does the
        // same on return.
        LinphoneActivity.instance().updateNavigationState();
        return view;
    }

    /**
     * Adds the phone contacts to the list view adapter.
     *
     */

    private void loadContacts(View view, boolean showAllContacts) {
        //load contacts from arraylist
        String[] PROJECTION = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };

        // Hold the current row's values while the cursor is scanned.
        String phnumber = null;
        String fname = null;
        String photo = null;
        String contactNumber = null;
        //Last added number, used to skip consecutive duplicates.
        String checkPhone = "0";
        Cursor cursor = null;
        //Get contacts from content provider.
        try {
            // Sorted case-insensitively by display name through UPPER(...) ASC. A
            // SecurityException, such as when contacts permission is not granted, is swallowed and
            // leaves cursor null, so only the placeholder row is added.
            cursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION, null, null, "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ")ASC"
            );
        } catch (SecurityException se){
        }
        if (cursor != null) {
            try{
                // Holds raw number strings already seen; add returns false for a repeat, so the
                // same raw number under two contacts is listed once, under the first name in sort
                // order.
                HashSet<String> normalizedNumbersAlreadyFound = new HashSet<>();
                // This index is for the DISPLAY_NAME column and supplies fname below.
                int indexOfNormalizedNumber = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int indexOfDisplayNumber = cursor
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // "photo_uri" is the PHOTO_URI column's name; getString returns null for a contact
                // without a photo.
                int indexOfUriType = cursor.getColumnIndex("photo_uri");
                //Check if old value of contact is equal to the new one, then don't add it.
                while (cursor.moveToNext()) {
                    String normalizedNumber = cursor.getString(indexOfDisplayNumber);
                    if (normalizedNumbersAlreadyFound.add(normalizedNumber)) {
                        fname = cursor.getString(indexOfNormalizedNumber);
                        phnumber = cursor.getString(indexOfDisplayNumber);
                        photo = cursor.getString(indexOfUriType);
                        // Keeps digits only before normalizing, e.g. "+44 (0)7700" becomes
                        // "4407700".
                        contactNumber = phnumber.trim().replaceAll("\\D+","");
                        contactNumber = normalizeNumber(contactNumber);
                        //Only registered contacts are listed.
                        if(!showAllContacts){
                            // Name and normalized number are looked up in their lists separately,
                            // not as a matched pair.
                            if(registeredNames.contains(fname) && registeredNumbers.contains(contactNumber)){
                                // checkPhone skips a row whose normalized number equals the
                                // previous one, catching repeats that differ only in formatting,
                                // e.g. "077 00" then "07700" both become "07700"; it only catches
                                // repeats that are adjacent in the sorted order.
                                if(checkPhone!=contactNumber && !contactNumber.equals(checkPhone)) {
                                    if(photo!=null && !photo.equals(null)){
                                        // A null photo URI gives the "nopic" marker; the row keeps
                                        // the raw, unnormalized number.
                                        contactEntries.add(photo + "#_@" + fname + ";@>" + phnumber);
                                    }else{
                                        contactEntries.add("nopic" + "#_@" + fname + ";@>" + phnumber);
                                    }
                                }
                                // Updated for every registered match, even one skipped as a
                                // repeat.
                                checkPhone = contactNumber;
                            }
                        }else{
                            if(checkPhone!=contactNumber && !contactNumber.equals(checkPhone)) {
                                if(photo!=null && !photo.equals(null)){
                                    contactEntries.add(photo + "#_@" + fname + ";@>" + phnumber);
                                }else{
                                    contactEntries.add("nopic" + "#_@" + fname + ";@>" + phnumber);
                                }
                                //Old value = new value
                                checkPhone = contactNumber;
                            }
                        }
                    }
                }
            } catch (Exception ex){
            }
        }
        // Any exception while reading rows ends the scan but keeps the rows already added. With no
        // rows a placeholder is added; otherwise a new adapter is bound here, which onCreateView
        // then replaces with one over the same list.
        if (contactEntries.size() == 0) {
            contactEntries.add(0, "nopic#_@No Talkwave Contacts;@>");
        }else{
            contactAdapter = new ContactsAdapter(getActivity(), contactEntries, contactStore);
            contactListView.setAdapter(contactAdapter);
        }
    }

    /**
     * True only when an active network exists and reports connected; getActiveNetworkInfo returns
     * null when there is no network.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Fetches the web password from the API with the username, device ID and stored login
     * password, then starts the transfer with it when the server answers result 0.
     */
    public class WebPasswordTask extends AsyncTask<Void, Void, Void> {

        String password, deviceId, response, username;

        public WebPasswordTask(String username, String deviceId, String password) {
            this.username = username;
            this.deviceId = deviceId;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // The caller must create loadingDialog before execute, as onClick does.
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Get password from server.
            ApiClient webPasswordSender = new ApiClient();
            try {
                // Builds the webpassword request as an anonymous HashMap subclass; an IOException
                // leaves response null, which onPostExecute reports as network unreachable.
                response = webPasswordSender.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "webpassword");
                    put("username", username);
                    put("uuid", deviceId);
                    put("password", password);
                    put("returnformat", "json");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject restRsp = new JSONObject(response);
                    String code = restRsp.getString("result");
                    // Result 0 carries the password, which is stored in webPassword so the
                    // startTransfer check passes.
                    if (code.equals("0")) {
                        webPassword = restRsp.getString("password");
                        TransferCreditFragment current = instance;
                        // Skips the transfer when the view was destroyed while the request ran.
                        if(current!=null){
                            current.startTransfer(getView());
                        }
                    } else if (code.equals("1")) {
                        SuccessFailDialog alterDialog = new SuccessFailDialog();
                        alterDialog.create(getActivity(), "Error!!", "This user not exist in the system", "TRY AGAIN", "#E62E34", 0);
                        alterDialog.show();
                    }
                } catch (JSONException e) {
                    // A body with no result key lands here: a blocked value of "1" opens the
                    // blocked dialog, while a missing key or a body that is not JSON shows a
                    // toast.
                    try {
                        JSONObject imRsp = new JSONObject(response);
                        String blocked = imRsp.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("WebLogin 01");
                            }
                        }
                    } catch (Exception ex) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("WebLogin 01");
                }
            }
        }
    }

    /**
     * Normalize phone numbers based on the country code.
     *
     */

    public String normalizeNumber(String line1Number){
        // The number is returned unchanged when no country code is stored, when it is empty, or
        // when the number has three characters or fewer.
        if(!countryCode.equals("N/A")) {
            if (!countryCode.equals("") && line1Number.length() > 3) {
                if (line1Number.substring(0, 3).equals("011")) { //Numbers starting with 011.
                    String removedPrefix = line1Number.replaceFirst(line1Number.substring(0, 3),"");
                    // With codes 1, 44 or 61 the 011 prefix is dropped, e.g. "01144123" becomes
                    // "44123"; the country-code comparison needs removedPrefix at least as long as
                    // the code, or substring throws.
                    if (countryCode.equals("1") || countryCode.equals("44") || countryCode.equals("61")) {
                        if (removedPrefix.substring(0, countryCode.length()).equals(countryCode)) {
                            line1Number = removedPrefix;
                        }else{
                            line1Number = removedPrefix;
                        }
                    } else {
                        // replaceFirst treats "0" as a regex whose first match is the leading
                        // digit, so with code 91 "0114412" becomes "91114412".
                        line1Number = line1Number.replaceFirst(line1Number.substring(0, 1), countryCode);
                    }
                } else if (line1Number.length() > 2 && line1Number.substring(0, 2).equals("00")) { //Strip 00 unless the rest starts with the country code.
                    // With code 44, "0033123" becomes "33123", but "0044123" is kept as is.
                    String removedPrefix = line1Number.replaceFirst(line1Number.substring(0, 2),"");
                    if(!removedPrefix.substring(0, countryCode.length()).equals(countryCode)){
                        line1Number = removedPrefix;
                    }
                } else if (line1Number.length() > 2 && line1Number.substring(0, 1).equals("+")) {
                    // Input from loadContacts never reaches this branch, as it is already digits
                    // only. Otherwise the digits are used only when they do not begin with the
                    // country code, e.g. with 44 "+33 1" becomes "331" while "+44 7" is kept.
                    String removedPrefix = line1Number.replaceAll("\\D+","");
                    if(!removedPrefix.substring(0, countryCode.length()).equals(countryCode)){ //Check if the code isn't the same as the country code.
                        line1Number = removedPrefix;
                    }
                } else if (line1Number.length() > 2 && line1Number.substring(0, 1).equals("0")) {
                    // The leading 0 becomes the country code, e.g. with 44 "07700" becomes
                    // "447700".
                    line1Number = line1Number.replaceAll("\\D+","");
                    line1Number= line1Number.replaceFirst(line1Number.substring(0, 1), countryCode);
                }
            }
        }
        return line1Number;
    }

    /**
     * Cleans the recipient number and runs TransferTask with the chosen amount and webPassword;
     * with an empty recipient, password or amount it only shows a toast. It reads the country code
     * from preferences again on each call instead of using the field.
     */
    public void startTransfer(View view){
        String recipientNumber;
        //Get recipient number.
        if(recipientField.getText().toString().length()>0 && !webPassword.equals("") && selectedAmount.length()>0){
            recipientNumber = recipientField.getText().toString();
            recipientNumber = recipientNumber.replaceAll("\\D+","");
            // substring(3) drops the 011 for codes 1, 44 and 61; for any other value, including
            // the "N/A" default, the first 0 is replaced by that stored string.
            if (recipientNumber.length() > 2 && recipientNumber.substring(0, 3).equals("011")) {
                String removedPrefix = recipientNumber.substring(3);
                //Get your current country code.
                SharedPreferences perf = getActivity().getSharedPreferences("get_contry_name",0);
                String countryCode = perf.getString("country_code","N/A");
                if (countryCode.equals("1") || countryCode.equals("44") || countryCode.equals("61")) {
                    if (removedPrefix.substring(0, countryCode.length()).equals(countryCode)) {
                        recipientNumber = removedPrefix;
                    }else{
                        recipientNumber = removedPrefix;
                    }
                } else {
                    recipientNumber = recipientNumber.replaceFirst(recipientNumber.substring(0, 1), countryCode);
                }
            }else if(recipientNumber.length() > 2 && recipientNumber.substring(0, 2).equals("00")) { //Strip the leading zeros.
                // The regex removes every leading zero but keeps a final digit, e.g. "0044123"
                // becomes "44123".
                recipientNumber = recipientNumber.replaceFirst("^0+(?!$)", "");
            }else if(recipientNumber.length() > 1 && recipientNumber.substring(0, 1).equals("0")){
                SharedPreferences perf = getActivity().getSharedPreferences("get_contry_name",0);
                String countryCode = perf.getString("country_code","N/A");
                if(!countryCode.equals("N/A")){
                    recipientNumber = countryCode + recipientNumber.substring(1,recipientNumber.length());
                }
            }
            //Initialize loading dialog.
            loadingDialog = new LoadingDialog(getActivity());
            // Records that the OTP flow was started by a credit transfer, under PREF_OTP_REQUEST.
            LinphoneActivity.instance().savePreference("PREF_OTP_REQUEST", "OTP_REQUEST_BY", "BY_TRANSFER_CREDIT");
            //Initialize the transfer.
            transferTask = new TransferTask(
                    getActivity(),
                    userName,
                    recipientNumber,
                    webPassword,
                    selectedAmount,
                    "no",
                    "no",
                    view
            );
            // Sent with otpRequested "no" and no OTP; the server may answer with result 10 to ask
            // for an OTP.
            transferTask.execute();
        }else{
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Please enter all fields", 0).show();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; the form, contact picker and OTP panel are switched by
     * visibility only, so their field contents survive the switch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textView6) { //Go back.
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        }else if (v.getId() == R.id.openContacts) { //Open contact list.
            contactLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            // Opens the search field expanded and focused so typing filters the list at once.
            contactSearch.performClick();
            contactSearch.requestFocus();
            contactSearch.setIconifiedByDefault(true);
            contactSearch.setFocusable(true);
            contactSearch.setIconified(false);
            contactSearch.requestFocusFromTouch();
        }else if (v.getId() == R.id.goTotransfer) { //Return to the transfer form.
            contactSearch.setQuery("", false);
            contactLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.updateText){ //Start the transfer.
            // A stored web password skips the server call.
            if(!savedPassword.equals("")){
                webPassword = savedPassword;
                startTransfer(getView());
            }else{
                //Get user password from memory if it's saved.
                SharedPreferences prefs = getActivity().getSharedPreferences("SaveUserDetails",0);
                // The stored login password, or "N/A" when none is saved, is sent as is.
                String userPass = prefs.getString("uPassword", "N/A");
                if (isNetworkAvailable(getActivity())) {
                    loadingDialog = new LoadingDialog(getActivity());
                    // ANDROID_ID is sent as the device uuid.
                    String uniqueId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    webPasswordTask = new WebPasswordTask(UserSession.getInstance().getAccountUsername(0), uniqueId, userPass);
                    webPasswordTask.execute();
                } else {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "Check your connectivity!", 0).show();
                    }
                }
            }
        }else if(v.getId() == R.id.enterOTPTxt){ //Go to OTP screen.
            // Only swaps panels; the OTP is read when it is confirmed.
            transferScroll.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
        }else if(v.getId() == R.id.ConfimOTP){ //Confirm OTP.
            //Get user data(phone and password) from memory if it's saved.
            SharedPreferences prefs = getActivity().getSharedPreferences("SaveUserDetails",0);
            // Values saved by TransferTask when the server asked for an OTP, and reset to "N/A"
            // after a successful transfer.
            String mobile = prefs.getString("transferMobile", "N/A");
            String userPass = prefs.getString("transferUserPass", "N/A");
            if(!mobile.equals("N/A")){
                //Initialize the transfer.
                loadingDialog = new LoadingDialog(getActivity());
                // Resends the saved recipient and password with an empty amount, otpRequested
                // "yes" and the typed code.
                transferTask = new TransferTask(
                        getActivity(),
                        userName,
                        mobile,
                        userPass,
                        "",
                        "yes",
                        otpField.getText().toString(), //the OTP
                        v
                );
                transferTask.execute();
            }else{
                // Without a saved OTP request the user is returned to the form.
                transferScroll.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Please insert valid OTP", 0).show();
                }
            }
        }
    }

    /**
     * Attempts to transfer airtime balance to the recipient phone.
     *
     */

    public class TransferTask extends AsyncTask<Void, Void, Void> {
        /**
         * Values passed through to TransferRequestSender; otpRequested is "yes" only for OTP
         * confirmation, when otp holds the typed code.
         */
        Context context;
        String senderName, recipientNumber, senderPassword, amount, otpRequested, otp;
        View view;

        public TransferTask(Context context, String senderName, String recipientNumber, String senderPassword, String amount, String otpRequested, String otp, View view){
            this.context = context;
            this.senderName = senderName;
            this.recipientNumber = recipientNumber;
            this.senderPassword = senderPassword;
            this.amount = amount;
            this.otpRequested = otpRequested;
            this.otp = otp; /*For confirm OTP*/
            this.view = view;
        }

        @Override
        protected void onPreExecute(){
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... urls) {
            //Send user mobile and password to the server for transfer.
            TransferRequestSender sendTransfer = new TransferRequestSender();
            // The reply goes into the fragment's transferResponse so onPostExecute can parse it; a
            // null reply is reported as network unreachable.
            transferResponse = sendTransfer.sendTransfer(LinphoneActivity.instance().getApiUrl(), senderName, senderPassword, recipientNumber, amount, otpRequested, otp);
            return null;
        }

        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        @Override
        protected void onPostExecute(Void v) {
            //Check the internet connection before handling the response.
            loadingDialog.dismiss();
            // Connectivity is checked only after the request finishes; with no network the reply
            // is ignored and a toast is shown.
            if(isNetworkAvailable(context)){
                if (transferResponse != null) {
                    try {
                        JSONObject rootObject = new JSONObject(transferResponse);
                        String code = rootObject.getString("result");
                        // Codes 1 to 5 each show a failure dialog; codes not listed here show
                        // nothing.
                        if(code.equals("1")){
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Transaction Failed", "Your can't transfer money to your own account.", "TRY AGAIN", "#E62E34", 0);
                            alterDialog.show();
                        }else if(code.equals("2")){
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Transaction Failed", "Your password is incorrect." , "TRY AGAIN", "#E62E34", 0);
                            alterDialog.show();
                        }else if(code.equals("3")){
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Transaction Failed", "Receiver's account number is not in the system.", "TRY AGAIN", "#E62E34", 0);
                            alterDialog.show();
                        }else if(code.equals("4")){
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Transaction Failed", "Your account balance is insufficient to do this transaction.", "TRY AGAIN", "#E62E34", 0);
                            alterDialog.show();
                        }else if(code.equals("5")){ //Transaction error, contact support.
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Transaction Failed", "Please contact support@talkwave.example", "TRY AGAIN", "#E62E34", 0);
                            alterDialog.show();
                        }else if(code.equals("10")){ //Request OTP.
                            // Saves the recipient and password so the OTP confirm button can
                            // resend them with the code; the amount is not saved.
                            LinphoneActivity.instance().savePreference("SaveUserDetails", "transferMobile", recipientNumber);
                            LinphoneActivity.instance().savePreference("SaveUserDetails", "transferUserPass", senderPassword);
                            //Empty parameters.
                            passwordField.setText("");
                            passwordField.setHint("Your password");
                            Toast.makeText(context, "Please wait, You will receive an OTP", Toast.LENGTH_SHORT).show();
                        }else if(code.equals("0")){ //Success.
                            // Form resets run only while the fragment's view exists; the success
                            // dialog shows either way.
                            if(instance!=null){
                                //Flag the balance for update.
                                SharedPreferences mypreferences = getActivity().getSharedPreferences("UpdateBalanceOk", 0); // 0 - for private mode
                                SharedPreferences.Editor editor = mypreferences.edit();
                                editor.putString("setToUpdate", "updateNow");
                                editor.apply();
                                SharedPreferences prefs = getActivity().getSharedPreferences("SaveUserDetails",0);
                                SharedPreferences.Editor editor2 = prefs.edit();
                                // Resetting these to "N/A" makes a later OTP confirm return to the
                                // form instead of resending.
                                editor2.putString("transferMobile", "N/A");
                                editor2.putString("transferUserPass", "N/A");
                                editor2.apply();
                                transferScroll.setVisibility(View.VISIBLE);
                                otpLayout.setVisibility(View.GONE);
                                otpField.setText("");
                                otpField.setHint("Enter OTP");
                                passwordField.setText("");
                                passwordField.setHint("Your password");
                            }
                            SuccessFailDialog alterDialog = new SuccessFailDialog();
                            alterDialog.create(context, "Topup Done", "Your transaction has been completed.", "OK, GOT IT", "#3FC244", 8);
                            alterDialog.show();
                        }
                    } catch (JSONException e) {
                        // Same fallback as WebPasswordTask: a blocked value of "1" opens the
                        // blocked dialog, and other failures show a toast.
                        try {
                            JSONObject imRsp = new JSONObject(transferResponse);
                            String blocked = imRsp.getString("blocked");
                            if (blocked.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Transfer_Conf - 02");
                                }
                            }
                        } catch (Exception ex) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                            }
                        }
                    }
                }else{
                    if (LinphoneActivity.isInstantiated()) {
                        LinphoneActivity.instance().showNetworkUnreachableDialog("Transfer_Conf - 02");
                    }
                }
            }else{
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Please check your internet connection", 1).show();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismiss the loading dialog.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // Clearing instance lets WebPasswordTask skip startTransfer and TransferTask skip its form
        // resets after the view is destroyed.
        if(instance!=null){
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded by isInstantiated, unlike onCreateView and onClick, which call instance()
        // directly.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
        // Reads the selected item's text, not its position, so the amount sent is the shown string
        // such as "2.00".
        selectedAmount = amountSpinner.getSelectedItem().toString();
    }

    /**
     * When nothing is selected, the previous amount is kept.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
