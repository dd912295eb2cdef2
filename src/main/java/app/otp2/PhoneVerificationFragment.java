/*
 * Lets the user confirm or change the phone number stored for the account, picking a country from
 * a searchable drawer list and running one of three background server calls. On creation it reads
 * saved details from the "SaveUserDetails" preferences, fills the country and number fields, and
 * keeps the button label at "Verify Number" while country code plus digits equal the saved number,
 * or "Change Number" otherwise. The button either starts ChangeNumberTask directly or, after a
 * confirm dialog, CheckSmsTask, and startWhatsAppVerify runs WhatsAppVerifyTask. All three tasks
 * share the fragment's loadingDialog and apiResponse fields, so each caller creates a new
 * LoadingDialog before execute, because onPreExecute shows whatever loadingDialog holds. Results
 * are written back to preferences and navigation is handed to LinphoneActivity.instance().
 */
package app.otp2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.styles.CountryAdapter;
import app.styles.CountryItem;
import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;
import ui.VerificationCodeErrorDialog;
import ui.VerificationMethodDialog;

/**
 * One onClick serves the four views registered in onCreateView and dispatches on the view id.
 */
public class PhoneVerificationFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced with a fresh adapter each time the country drawer opens, and filtered by the
     * SearchView query listener.
     */
    CountryAdapter countryAdapter;
    private ListView countryList;
    private SearchView searchView;
    /**
     * Filled from R.array.countries in onCreateView, one CountryItem per entry, in array order.
     */
    private String[] countryNames;
    ArrayList<CountryItem> countryItems;
    /**
     * Set to the fragment in onCreateView so other classes can reach it statically.
     */
    public static PhoneVerificationFragment instance;

    /**
     * savedNumber is the stored number that every label comparison is made against. fullNumber is
     * the number sent by CheckSmsTask and WhatsAppVerifyTask. apiResponse is written by whichever
     * task last ran doInBackground and is read in that task's onPostExecute. tempPassword and
     * apiDomain come from preferences and are passed to the changephone and checksms requests.
     */
    String fullNumber = "", apiResponse = "", savedNumber = "", countryName, countryIso, countryCodeStored, apiDomain, tempPassword = "";
    public DrawerLayout drawerLayout;
    RelativeLayout changeCountryLayout;
    TextView verifyTextView, backToContactView, countryNameView, goBackView, countryCodeView;
    ImageView flagImage;
    CardView verifyButton;
    EditText phoneNumEdit;
    /**
     * Callers assign a new dialog before each task runs; onPreExecute shows it, onPostExecute
     * dismisses it, and onDestroyView dismisses it if it is still set.
     */
    LoadingDialog loadingDialog;
    ChangeNumberTask changeNumberTask;
    CheckSmsTask checkSmsTask;
    WhatsAppVerifyTask whatsAppTask;

    /**
     * Collects only the permissions not yet granted and requests them together with request code
     * 1. It returns true when nothing is missing, and false once a request has been launched. For
     * example, with the flag false, READ_PHONE_STATE granted and READ_CALL_LOG denied, the array
     * holds only READ_CALL_LOG. The grant result is delivered to the activity's permission
     * callback, not to this fragment.
     */
    private boolean requestRequiredPermissions(boolean requestNotificationPermission) {
        List<String> permissionsToRequest = new ArrayList<>();
        int phoneStatePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
        int readCallLog = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG);


        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (readCallLog != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_CALL_LOG);
        }
        // POST_NOTIFICATIONS is checked only when the caller asks for it; checkPermissionsOnStart
        // does so only on API 33 and up.
        if (requestNotificationPermission) {
            int notificationPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissionsToRequest.toArray(new String[permissionsToRequest.size()]), 1);
            return false;
        }
        return true;
    }


    /**
     * The number passed in is country code plus digits, such as "15550102000", and it is shown
     * with a "+" prefix and any spaces removed. Confirm stores the number and starts the checksms
     * request. Cancel only closes the dialog.
     */
    private void showConfirmDialog(Context con, final String number) {


        // Create the AlertDialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(con);

        // Set title and message
        builder.setTitle("Confirm");
        builder.setMessage("Please confirm your number before proceed +" + number.replaceAll(" ", ""));

        // Add the "Confirm" button
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User confirmed the number

                loadingDialog = new LoadingDialog(con);
                // Kept in fullNumber so that a later startWhatsAppVerify sends the same confirmed
                // number.
                fullNumber = number;

                checkSmsTask = new CheckSmsTask(con, number, apiDomain);
                checkSmsTask.execute();

                // Dismiss dialog
                dialog.cancel();

            }
        });

        // Add the "Cancel" button
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog

                // Dismiss dialog
                dialog.cancel();
            }
        });

        // Show the dialog
        builder.show();


    }


    /**
     * Hides the soft keyboard for whichever view currently holds focus in the activity, and does
     * nothing when no view is focused.
     */
    private void hideKeyboardForFocus() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns false for a null context or view. Otherwise it returns the platform's answer to the
     * hide request for that view's window.
     */
    public static boolean hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return false;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isHideInput = inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        return isHideInput;
    }

    /**
     * Called from onResume. Focusing the phone field lets it receive key events, so a back press
     * while typing updates navigation and goes back. Only ACTION_DOWN of the back key is consumed;
     * every other key event returns false and is handled normally.
     */
    private void setBackKeyListener() {

        phoneNumEdit.setFocusableInTouchMode(true);
        phoneNumEdit.requestFocus();
        phoneNumEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Below API 23 nothing is requested. The getActivity() checks skip the request when the
     * fragment has no activity.
     */
    private void checkPermissionsOnStart() {
        int androidVersion = Build.VERSION.SDK_INT;
        if (androidVersion >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
            // Android 13 and above: also request POST_NOTIFICATIONS
            requestRequiredPermissions(true);
        } else if (androidVersion >= Build.VERSION_CODES.M && getActivity() != null) {
            // Android 6 to 12: request READ_PHONE_STATE and READ_CALL_LOG only
            requestRequiredPermissions(false);
        }
    }

    /**
     * Records in the "X" preferences which verification path was taken, sets "callme" to
     * "nocallMe" in "SaveCallMe", then asks the activity to open the sign-in page in its "otpPage"
     * mode.
     */
    public void saveVerificationType(Context con, boolean isWhatsAppSend, String verificationType) {

        SharedPreferences.Editor editor;

        editor = getActivity().getSharedPreferences("X", 0).edit();
        editor.putBoolean("isWhatsAppSend", isWhatsAppSend);
        editor.putString("verificationType", verificationType);
        editor.apply();
        editor = con.getSharedPreferences("SaveCallMe", 0).edit();
        editor.putString("callme", "nocallMe");
        editor.apply();
        LinphoneActivity.instance().openSignInPage(false, "otpPage");
    }

    /**
     * True only when there is an active network and it reports itself as connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Sends fullNumber, which holds the saved number at first, the typed text after any edit, or
     * the confirmed number after the confirm dialog. Without a connection it shows a toast and
     * starts no task.
     */
    public void startWhatsAppVerify() {

        if (isNetworkAvailable(getActivity())) {
            loadingDialog = new LoadingDialog(getActivity());
            whatsAppTask = new WhatsAppVerifyTask(getActivity(), fullNumber);
            whatsAppTask.execute();
        } else {

            Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Handles the four clickable views. The country picker and its back link both close the drawer
     * and recompute the button label using the same rule as the text watcher.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backToContact) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        } else if (v.getId() == R.id.verifyBtn) {

            // The label, kept current by the watcher and the drawer handlers, decides the action:
            // "Change Number" calls changephone directly, and any other label goes through
            // confirmation and checksms.
            if (verifyTextView.getText().equals("Change Number")) {
                // The "+" is dropped from the code and every non-digit is stripped from the field.
                // For example, "+1" and "(555) 010-2000" give "15550102000".
                String countryCode = countryCodeView.getText().toString().replace("+", "");
                String phoneNumberOnly = phoneNumEdit.getText().toString().replaceAll("\\D+", "");
                String newNumber = countryCode + phoneNumberOnly;
                loadingDialog = new LoadingDialog(getActivity());

                // The old saved number is sent as the username and the stored temporary password
                // as the password.
                changeNumberTask = new ChangeNumberTask(getActivity(), savedNumber, tempPassword, newNumber, apiDomain);
                changeNumberTask.execute();
            } else {

                String countryCode = countryCodeView.getText().toString().replace("+", "");
                String end = phoneNumEdit.getText().toString().replaceAll("\\D+", "");

                final String endNumber = (countryCode + end);
                // Confirmation comes before the request; the number is only stored in fullNumber
                // if the user confirms.
                showConfirmDialog(getActivity(), endNumber);
            }
        } else if (v.getId() == R.id.changeCounty) {

            // The picker row toggles the drawer. Closing it re-evaluates the label, since the
            // country code may have changed while it was open.
            if (drawerLayout.isDrawerOpen(5)) {
                String countryCode = countryCodeView.getText().toString().replace("+", "");
                String phoneNumberOnly = phoneNumEdit.getText().toString().replaceAll("\\D+", "");
                String newNumber = countryCode + phoneNumberOnly;


                // Same country and digits as the saved number means no change, so the button
                // returns to verifying.
                if (newNumber.equals(savedNumber)) {
                    verifyTextView.setText("Verify Number");
                } else {
                    verifyTextView.setText("Change Number");
                }

                drawerLayout.closeDrawer(5); // Close the drawer if it is open

            } else {
                // The calls below clear the previous query and expand the SearchView with focus,
                // so typing filters the list at once.
                searchView.setQuery("", false); // Clear the query text without submitting it
                searchView.performClick();
                searchView.requestFocus(); // Request focus for the SearchView
                searchView.setIconifiedByDefault(true); // Keep the SearchView iconified by default
                searchView.setFocusable(true);
                searchView.setIconified(false); // Expand the SearchView
                searchView.requestFocusFromTouch(); // Request focus from touch

                drawerLayout.openDrawer(5); // Open the drawer
                // A new adapter over countryItems is attached on every opening, and the drawer is
                // asked to open again after it is set.
                countryAdapter = new CountryAdapter(getActivity(), countryItems);
                countryList.setAdapter(countryAdapter);
                drawerLayout.openDrawer(5); // Open the drawer

                // The focused view's keyboard is hidden as well only when hiding it for the
                // clicked view reported success.
                if (hideKeyboard(getActivity(), v)) {
                    // Also hide the keyboard of the focused view
                    hideKeyboardForFocus();
                }

            }
        } else if (v.getId() == R.id.goBackToPage) {
            // The drawer's back link closes it without changing the country, then recomputes the
            // label from the current fields.
            drawerLayout.closeDrawer(5);
            String countryCode = countryCodeView.getText().toString().replace("+", "");
            String phoneNumberOnly = phoneNumEdit.getText().toString().replaceAll("\\D+", "");
            String newNumber = countryCode + phoneNumberOnly;


            if (newNumber.equals(savedNumber)) {
                verifyTextView.setText("Verify Number");
            } else {
                verifyTextView.setText("Change Number");
            }


        }
    }

    /**
     * Binds the views, restores the saved country and number, and installs the listeners that keep
     * the label and the selected country in step. Permissions are requested through init before
     * any view is looked up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View phoneVerifiationView = inflater.inflate(R.layout.phone_verfication_home, container, false);
        instance = this;
        init(getActivity());


        phoneNumEdit = (EditText) phoneVerifiationView.findViewById(R.id.phoneNumEdittext);
        countryNameView = (TextView) phoneVerifiationView.findViewById(R.id.CountryName2);
        countryCodeView = (TextView) phoneVerifiationView.findViewById(R.id.countryCode);
        flagImage = (ImageView) phoneVerifiationView.findViewById(R.id.conFlag2);

        drawerLayout = (DrawerLayout) phoneVerifiationView.findViewById(R.id.drawer_layout12);
        searchView = (SearchView) phoneVerifiationView.findViewById(R.id.searchName1);

        changeCountryLayout = (RelativeLayout) phoneVerifiationView.findViewById(R.id.changeCounty);
        changeCountryLayout.setOnClickListener(this);
        goBackView = (TextView) phoneVerifiationView.findViewById(R.id.goBackToPage);
        goBackView.setOnClickListener(this);
        backToContactView = (TextView) phoneVerifiationView.findViewById(R.id.backToContact);
        backToContactView.setOnClickListener(this);

        verifyTextView = (TextView) phoneVerifiationView.findViewById(R.id.verifyTxt);
        verifyButton = (CardView) phoneVerifiationView.findViewById(R.id.verifyBtn);
        verifyButton.setOnClickListener(this);


        // "N/A" is the default for missing keys; a missing "mNumber" leaves the number and country
        // fields as the layout defines them.
        SharedPreferences mPrefs = getActivity().getSharedPreferences("SaveUserDetails", 0);
        countryIso = mPrefs.getString("country", "N/A");
        countryName = mPrefs.getString("comName", "N/A");
        countryCodeStored = mPrefs.getString("conNum", "N/A");
        tempPassword = mPrefs.getString("tempWebLoginPass", "N/A");
        savedNumber = mPrefs.getString("mNumber", "N/A");
        apiDomain = mPrefs.getString("apiDomainName", "rest.service.example");

        // Starting fullNumber at the saved number lets startWhatsAppVerify work before the user
        // edits anything.
        fullNumber = savedNumber;


        // Strips the stored country code from the front of the number for display. For example,
        // saved "15550102000" with code "1" shows "5550102000". If the number does not start with
        // the code, or is no longer than it, the field is left empty.
        if (!fullNumber.equals("N/A")) { // Check if a number is stored
            // Strip the stored country code from the front of the number
            if (fullNumber.length() > countryCodeStored.length()
                    && fullNumber.substring(0, countryCodeStored.length()).equals(countryCodeStored)) {
                phoneNumEdit.setText(fullNumber.substring(countryCodeStored.length()));
            } else {
                phoneNumEdit.setText("");
            }

            countryNameView.setText(countryName);
            countryCodeView.setText("+" + countryCodeStored);
            // The flag drawable is looked up by the lowercase ISO code. getIdentifier returns 0
            // when no drawable matches, and setBackgroundResource(0) removes the background.
            int id = getActivity().getResources().getIdentifier((countryIso.toLowerCase()), "drawable", getActivity().getPackageName());
            flagImage.setBackgroundResource(id);
        }

        // Runs on every edit, including the setText calls above, since it is added afterwards only
        // for later edits; only afterTextChanged does work.
        phoneNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // fullNumber here is the code without "+" followed by the field text exactly as typed.
            // Spaces or dashes in the text therefore make it differ from savedNumber, and the
            // label shows "Change Number".
            @Override
            public void afterTextChanged(Editable s) {
                // Compare the entered number with the stored one to pick the button label


                fullNumber = countryCodeView.getText().toString().replace("+", "") + s;


                if (fullNumber.equals(savedNumber)) {
                    verifyTextView.setText("Verify Number");
                } else {
                    verifyTextView.setText("Change Number");
                }
            }
        });


        // One CountryItem is built per resource string; the list's positions match this array's
        // indices.
        countryList = (ListView) phoneVerifiationView.findViewById(R.id.listCountry12);
        countryNames = getResources().getStringArray(R.array.countries);
        countryItems = new ArrayList<>();
        for (int i = 0; i < countryNames.length; i++) {
            CountryItem item = new CountryItem(countryNames[i]);
            countryItems.add(item);

        }

        countryAdapter = new CountryAdapter(getActivity(), countryItems);
        countryList.setAdapter(countryAdapter);


        // The name, ISO code and dialing code are read from the clicked row's own text views,
        // trimmed. The header views and flag are updated, the drawer closes, and the label is
        // recomputed.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CountryItem item = countryItems.get(position);
                TextView textView = (TextView) view.findViewById(R.id.custTxtView);
                TextView countryisoView = (TextView) view.findViewById(R.id.isonCode);
                TextView countryCodeItemView = (TextView) view.findViewById(R.id.conFalgCode);

                String countryName = textView.getText().toString().trim();
                String countryIso = countryisoView.getText().toString().trim();
                String countryCode = countryCodeItemView.getText().toString().trim();

                countryNameView.setText(countryName);
                countryCodeView.setText("+" + countryCode);
                // Same flag lookup as on creation, using the ISO code of the chosen row.
                int id1 = getActivity().getResources().getIdentifier((countryIso.toLowerCase()), "drawable", getActivity().getPackageName());
                flagImage.setBackgroundResource(id1);

                // The lowercase ISO code is kept in the field so that a successful changephone
                // saves it to preferences.
                PhoneVerificationFragment.this.countryIso = countryIso.toLowerCase(); // Country ISO Code like "US" , "ZM"
                drawerLayout.closeDrawer(5);

                // Same label rule as the other handlers, now using the newly chosen country code.
                String countryCode1 = countryCodeView.getText().toString().replace("+", "");
                String phoneNumberOnly = phoneNumEdit.getText().toString().replaceAll("\\D+", "");
                String newNumber = countryCode1 + phoneNumberOnly;


                if (newNumber.equals(savedNumber)) {
                    verifyTextView.setText("Verify Number");
                } else {
                    verifyTextView.setText("Change Number");
                }

            }
        });


        // Framework id names locate the SearchView's internal search icon, close icon and text
        // field so they can be restyled.
        int searchIconId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchIconImageView = (ImageView) searchView.findViewById(searchIconId);
        searchIconImageView.setImageResource(R.drawable.zoom_contact_default_border);
        // The search-click listener has an empty body.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        // The close button inside the SearchView gets the app's own delete drawable.
        int closeIconId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeIconImageView = (ImageView) searchView.findViewById(closeIconId);
        closeIconImageView.setImageResource(R.drawable.list_delete_over);


        // The query text is drawn white at 16dp.
        int searchEditTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchEditText = (TextView) searchView.findViewById(searchEditTextId);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); // Change size


        // Listen for search events
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submission adds nothing; returning false leaves it to the SearchView's default
            // handling.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Called when the user submits the search query
                return false;
            }

            // Every query change filters the current adapter; returning false keeps the default
            // behaviour.
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filter the country list based on the new query text
                countryAdapter.getFilter().filter(newText);
                return false;
            }
        });


        // The root view also takes focus and applies the same back-key handling as the phone
        // field, so back works whichever of the two has focus.
        phoneVerifiationView.setFocusableInTouchMode(true);
        phoneVerifiationView.requestFocus();

        phoneVerifiationView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });


        return phoneVerifiationView;

    }


    /**
     * Dismisses any loading dialog still set, so it does not stay on screen after the view is
     * gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }


    }

    /**
     * Navigation state is refreshed only if the activity singleton exists. The back-key listener
     * is then reinstalled and the phone field refocused on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {

            LinphoneActivity.instance().updateNavigationState();

        }

        setBackKeyListener();
    }

    // Override onStart
    @Override
    public void onStart() {
        // Each start records "numberPage" under "NumberVerify" in the "X" preferences.
        super.onStart();

        SharedPreferences.Editor editor;

        editor = getActivity().getSharedPreferences("X", 0).edit();
        editor.putString("NumberVerify", "numberPage");
        editor.apply();


    }


    /**
     * Only triggers the permission check; onCreateView calls it before binding views.
     */
    public void init(Context con) {


        checkPermissionsOnStart();

    }


    /**
     * Sends a changephone request for the saved number. A result of "0" stores the new number and
     * the chosen country in two preference files, updates savedNumber so the label returns to
     * "Verify Number", and refreshes the account.
     */
    public class ChangeNumberTask extends AsyncTask<Void, Void, Void> {

        Context con;
        String username, password, newNumber, domain;

        public ChangeNumberTask(Context con, String username, String password, String newNumber, String domain) {
            this.con = con;
            this.username = username;
            this.password = password;
            this.newNumber = newNumber;
            this.domain = domain;
        }

        /**
         * Runs off the main thread and only stores the raw response; all parsing happens in
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // imei holds Settings.Secure.ANDROID_ID, which is sent as "uuid".
            String imei = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
            final String finalIemi = imei;

            ApiClient logoutApi = new ApiClient();

            // The double-brace block creates an anonymous HashMap subclass whose initializer fills
            // in the request parameters from the task's fields.
            try {
                // Store the API response in a class-level variable
                apiResponse = logoutApi.sendRequest(domain, new HashMap<String, String>() {{
                    put("method", "changephone");
                    put("returnformat", "json");
                    put("username", username);
                    put("password", password);
                    put("uuid", finalIemi);
                    put("newnumber", newNumber);
                    put("p_en", "1");
                }});
            } catch (IOException e) {
                // On IOException apiResponse keeps whatever the previous request stored, "" if
                // none. onPostExecute then treats that value as the response.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread, so it can update views and preferences.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();

            if (apiResponse != null) {
                // Parse failures fall through to the blocked check below. A NullPointerException,
                // such as from getActivity() returning null after the fragment detaches, is caught
                // and ignored.
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);

                    // Any "error" key in the serialized object wins, and its text is shown as a
                    // toast.
                    if (jsonObject.toString().contains("\"error\":")) {

                        Toast.makeText(getActivity(), jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        // A missing "result" key throws JSONException and sends control to the
                        // blocked check.
                        String result = jsonObject.getString("result");

                        // "0" is the only success value; every other result shows the support
                        // toast.
                        if (result.equals("0")) {
                            // Keys read by onCreateView on the next launch; "conNum" is stored
                            // without "+".
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("SaveUserDetails", 0).edit();
                            editor.putString("mNumber", newNumber);
                            editor.putString("activeCliNum", newNumber);
                            editor.putString("country", countryIso.toLowerCase());
                            editor.putString("comName", countryNameView.getText().toString());
                            editor.putString("conNum", countryCodeView.getText().toString().replace("+", ""));
                            editor.apply();

                            // The same country data is mirrored into "get_contry_name" under
                            // different key names.
                            editor = getActivity().getSharedPreferences("get_contry_name", 0).edit();
                            editor.putString("country", countryIso.toLowerCase());
                            editor.putString("countryName", countryNameView.getText().toString());
                            editor.putString("country_code", countryCodeView.getText().toString().replace("+", ""));
                            editor.apply();

                            // Updating savedNumber makes later label comparisons treat the new
                            // number as the saved one.
                            savedNumber = newNumber;
                            LinphoneActivity.instance().refreshAccount();
                            verifyTextView.setText("Verify Number");
                            Toast.makeText(getActivity(), "Number change success", Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getActivity(), "Please Contact Example Support", Toast.LENGTH_SHORT).show();

                        }

                    }

                    loadingDialog.dismiss();
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        // A response that parses and has "blocked" equal to "1" opens the blocked
                        // dialog. Any other "blocked" value shows nothing.
                        if (jsonObject.getString("blocked").equals("1")) {

                            // Show the dialog only while the activity exists
                            if (LinphoneActivity.isInstantiated()) {

                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "changephone");
                                blockedIpDialog.show();
                            }

                        }
                    } catch (Exception error) {
                        // Reached when the response cannot be parsed or has no "blocked" key. For
                        // example, apiResponse "" fails both parses and ends in this toast.
                        if (getActivity() != null) {

                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();

                        }
                    }

                } catch (NullPointerException es) {
                }

                loadingDialog.dismiss();
            } else {
                // The API call failed or returned a null response, handle the error here
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                // A null apiResponse means sendRequest returned null, and the network dialog is
                // shown.
                networkUnreachableDialog.create(getActivity(), "Checksms_1");
                networkUnreachableDialog.show();
            }

            loadingDialog.dismiss();


        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog the caller assigned just before execute.
            loadingDialog.show();
        }
    }

    /**
     * Sends a checksms request for the confirmed number. A result of "yes" or "no" stores the
     * returned contact and OTP fields, then either opens call verification or shows a method
     * dialog limited to the offered options.
     */
    public class CheckSmsTask extends AsyncTask<Void, Void, Void> {

        Context con;
        String username, domain;

        public CheckSmsTask(Context con, String username, String domain) {
            this.con = con;
            this.username = username;
            this.domain = domain;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // ANDROID_ID is sent here as "imei".
            String imei = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
            final String finalIemi = imei;

            ApiClient logoutApi = new ApiClient();

            try {
                // Store the API response in a class-level variable
                apiResponse = logoutApi.sendRequest(domain, new HashMap<String, String>() {{
                    put("method", "checksms");
                    put("returnformat", "json");
                    put("os", "Android");
                    put("username_lanvolia", username);
                    put("sms", "1");
                    put("imei", finalIemi);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();

            if (apiResponse != null) {
                // Same error handling as ChangeNumberTask: parse failures go to the blocked check,
                // and a NullPointerException is ignored.
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);

                    if (jsonObject.toString().contains("\"error\":")) {

                        Toast.makeText(getActivity(), jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        String result = jsonObject.getString("result");
                        // "sendotp" must be present even though only the stored copy is used; if
                        // it is missing, JSONException leads to the blocked check.
                        String Otpresult = jsonObject.getString("sendotp");
                        String verificationType = "0";

                        // Both "yes" and "no" lead to verification; any other result shows the
                        // support toast.
                        if (result.equals("no") || result.equals("yes")) {
                            // "options" is required for these results, and a missing array throws
                            // JSONException.
                            JSONArray optionsArr = jsonObject.getJSONArray("options");
                            try {

                                // "verification" is optional; without it verificationType stays
                                // "0".
                                verificationType = jsonObject.getString("verification");

                            } catch (Exception e) {

                            }

                            String options = "both";


                            // Two entries mean "both", and one entry means that entry's string; an
                            // empty array or more than two entries leave "both". For example,
                            // ["SMS"] gives "SMS", which is lowercased to "sms" when passed to the
                            // dialog.
                            if (optionsArr.length() == 2) {

                                options = "both";

                            } else if (optionsArr.length() == 1) {

                                options = optionsArr.get(0).toString();


                            }

                            // Each getString throws if its key is missing, so all five fields must
                            // be present for this step to finish.
                            SharedPreferences.Editor editor = con.getSharedPreferences("SaveUserDetails", 0).edit();
                            editor.putString("whatsappsupport", jsonObject.getString("whatsappsupport"));
                            editor.putString("smsno", jsonObject.getString("smsno"));
                            editor.putString("sendotp", jsonObject.getString("sendotp"));
                            editor.putString("callno", jsonObject.getString("callno"));
                            editor.putString("sendcall", jsonObject.getString("sendcall"));
                            editor.putString("userType", "signup");
                            editor.apply();


                            // A "sendcall" of "0" with a non-"0" "callno" skips the method dialog.
                            // For example, sendcall "0" and callno "5" open call verification,
                            // while sendcall "1" shows the options dialog.
                            if (jsonObject.getString("sendcall").equals("0") && !jsonObject.getString("callno").equals("0")) {


                                // Records the same state that saveVerificationType(false, type)
                                // would, without opening the OTP page.
                                SharedPreferences.Editor editor2 = getActivity().getSharedPreferences("X", 0).edit();

                                editor2.putBoolean("isWhatsAppSend", false);
                                editor2.putString("verificationType", verificationType);
                                editor2.apply();
                                editor2 = getActivity().getSharedPreferences("SaveCallMe", 0).edit();
                                editor2.putString("callme", "nocallMe");
                                editor2.apply();
                                LinphoneActivity.instance().openCallVerification();


                            } else {
                                // The dialog receives the verification type and number, then shows
                                // only the lowercased option set.
                                VerificationMethodDialog verificationMethodDialog = new VerificationMethodDialog();
                                verificationMethodDialog.createDialog(con, verificationType, username);
                                verificationMethodDialog.showOptions(options.toLowerCase());


                            }


                        } else {
                            Toast.makeText(getActivity(), "Please Contact Example Support", Toast.LENGTH_SHORT).show();

                        }

                    }

                    loadingDialog.dismiss();
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        if (jsonObject.getString("blocked").equals("1")) {

                            // Show the dialog only while the activity exists
                            if (LinphoneActivity.isInstantiated()) {

                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "Checksms_1");
                                blockedIpDialog.show();
                            }

                        }
                    } catch (Exception error) {
                        if (getActivity() != null) {

                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();

                        }
                    }

                } catch (NullPointerException es) {
                }

                loadingDialog.dismiss();
            } else {
                // The API call failed or returned a null response, handle the error here
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "Checksms_1");
                networkUnreachableDialog.show();
            }

            loadingDialog.dismiss();


        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }

    /**
     * Sends a whatsappverify request for fullNumber to the URL from
     * LinphoneActivity.instance().getApiUrl() rather than apiDomain. "0" continues to the OTP
     * page, "1" shows the code error dialog, and anything else shows the support toast.
     */
    public class WhatsAppVerifyTask extends AsyncTask<Void, Void, Void> {

        Context con;
        String username;

        public WhatsAppVerifyTask(Context con, String username) {
            this.con = con;
            this.username = username;

        }

        /**
         * Reads the API URL from the activity singleton on the background thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            ApiClient logoutApi = new ApiClient();

            try {
                // Store the API response in a class-level variable
                apiResponse = logoutApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "whatsappverify");
                    put("returnformat", "json");
                    put("username", username);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingDialog.dismiss();

            // Unlike the other two tasks, this one has no "error" key check and no
            // NullPointerException catch.
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);

                    String result = jsonObject.getString("result");

                    // A missing "result" throws JSONException and leads to the blocked check
                    // below.
                    if (result.equals("1")) {

                        VerificationCodeErrorDialog verificationCodeErrorDialog = new VerificationCodeErrorDialog();
                        verificationCodeErrorDialog.create(getActivity(), "WhatsAppVerify_1");
                        verificationCodeErrorDialog.show();
                    } else if (result.equals("0")) {
                        SharedPreferences.Editor editor = con.getSharedPreferences("SaveCallMe", 0).edit();
                        editor.putString("callme", "nocallMe");
                        editor.apply();
                        // Passing true and "0" records this path in the "X" preferences and opens
                        // the sign-in page in "otpPage" mode.
                        saveVerificationType(con, true, "0");

                    } else {
                        Toast.makeText(getActivity(), "Please Contact Example Support", Toast.LENGTH_SHORT).show();
                    }
                    loadingDialog.dismiss();
                } catch (JSONException e) {

                    try {
                        // Same blocked fallback as the other tasks, tagged "WhatsAppVerify_1".
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        if (jsonObject.getString("blocked").equals("1")) {

                            // Show the dialog only while the activity exists
                            if (LinphoneActivity.isInstantiated()) {

                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "WhatsAppVerify_1");
                                blockedIpDialog.show();
                            }

                        }
                    } catch (Exception error) {
                        if (getActivity() != null) {

                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();

                        }
                    }

                }

                loadingDialog.dismiss();
            } else {
                // The API call failed or returned a null response, handle the error here
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "WhatsAppVerify_1");
                networkUnreachableDialog.show();
            }

            loadingDialog.dismiss();


        }

        /**
         * The caller, startWhatsAppVerify, assigns a new loadingDialog before execute.
         */
        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }
    }


}
