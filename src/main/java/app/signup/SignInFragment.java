/*
 * Runs a phone-number sign-in screen. On creation it restores the saved country and number from
 * SharedPreferences and lets the user pick a country from a filterable list in a right-side
 * drawer. Sign-in builds a digits-only international number and sends a "checksms" request on an
 * AsyncTask. The reply's "result" field decides the next step: complete registration, save
 * verification flags and show a login dialog, or move to account details, with state written
 * across several preference files. A second task sends "whatsappverify" and marks the user
 * registered on success. The support-chat row reads "initUrl" once from a Firebase Realtime
 * Database and launches a chat helper, removing its listener afterwards and in onDestroyView.
 */
package app.signup;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.styles.CountryItem;
import app.styles.CountryAdapter;

import app.login.GoogleAuthLogin;
import app.login.GoogleSignInHelper;
import app.login.SupportChatLauncher;

import com.google.android.gms.auth.api.identity.Identity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;
import ui.NumberChangeLoginDialog;
import ui.PopupDialog;
import ui.VerificationCodeErrorDialog;
import ui.WhatsAppVerifyDialog;

/**
 * This Fragment is for Sing In and Up page
 */
public class SignInFragment extends Fragment implements View.OnClickListener {

    /**
     * Lottie spinner that is shown by both tasks' onPreExecute and by fetchInitUrl, and hidden
     * when their replies arrive.
     */
    private LottieAnimationView loadingView;
    /**
     * Created in onCreateView only when Play Services reports SUCCESS; when it is not created, the
     * Gmail section is hidden instead.
     */
    GoogleSignInHelper googleSignIn;
    /**
     * Static handle to the live fragment, set in onCreateView and cleared in onDestroyView, so it
     * is null whenever no view exists.
     */
    public static SignInFragment instance;
    /**
     * Kept so a running sign-in check is referenced; each tap on the sign-in button replaces it
     * with a fresh task, because an AsyncTask can execute only once.
     */
    private CheckSmsTask checkSmsTask;
    /**
     * Same pattern as checkSmsTask: startWhatsAppVerify builds a new task for every call.
     */
    private WhatsAppVerifyTask whatsAppTask;
    /**
     * ISO-style country code used as a drawable name for the flag. It is read from SaveUserDetails
     * (default "N/A") and replaced, in lower case, when a list row is picked.
     */
    String country;
    /**
     * Country display name restored from the "comName" preference; it is shown in countryNameView
     * only when a country is stored.
     */
    String comName;
    /**
     * Dial code without '+', read from "conNum". onCreateView strips it from the front of the
     * saved number.
     */
    String dialCode;
    /**
     * Support-chat switch: the value "0" shows the support row and lets fetchInitUrl proceed; any
     * other value, including the "N/A" default, hides it.
     */
    String checkSupport;
    /**
     * Raw reply body shared by both AsyncTasks. It is written on the background thread in
     * doInBackground and read in onPostExecute; null there is handled as a network failure.
     */
    String apiResponse;
    /**
     * Full number without '+' sent to the API, built in onClick from the dial code and the typed
     * digits. It is also saved as "mNumber" after a checksms reply.
     */
    String phoneNumber;
    /**
     * Base passed to ApiClient for checksms and to GoogleAuthLogin. It comes from the
     * "apiDomainName" preference, with a built-in default when that key is absent.
     */
    String apiDomain;
    // Firebase
    DatabaseReference database;
    /**
     * Listener kept in a field so its own callbacks and onDestroyView can detach it from database.
     */
    ValueEventListener valueListener;


    /**
     * Drawer widgets for choosing a country. The search view filters countryAdapter, and picking a
     * row updates the three header views below.
     */
    private SearchView countrySearch;
    public DrawerLayout drawerLayout;
    private RelativeLayout changeCountryLayout;
    private TextView countryNameView;
    private TextView countryCodeView;
    private ImageView flagView;
    private TextView goBackView;
    private ListView countryList;
    private CardView signUpFooter;
    private RelativeLayout gmailLayout;
    private LinearLayout supportChatLayout, gmailFullLayout;
    private CardView signInButton;
    private EditText phoneNumEdit;
    /**
     * Raw entries from R.array.countries; each becomes one CountryItem in countryItems, which
     * backs every CountryAdapter built here.
     */
    String[] countries;
    ArrayList<CountryItem> countryItems;
    CountryAdapter countryAdapter;

    /**
     * Collects each permission that is not yet granted: phone state and call log always, plus
     * notifications when isTiramisu. All missing ones are asked for in a single system request
     * with code 1. Returns true only when nothing was missing.
     */
    private boolean requestPermissions(boolean isTiramisu) {
        // Permission Check
        List<String> permissionsNeeded = new ArrayList<>();
        int phoneStatePermission = ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.READ_PHONE_STATE);
        int callLogPermission = ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.READ_CALL_LOG);
        if (phoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (callLogPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
        }

        if(isTiramisu) {
            int notification = ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.POST_NOTIFICATIONS);
            if (notification != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            // The request's outcome is delivered to the activity's permission callback, not to
            // this method. False therefore means "asked", not "denied".
            ActivityCompat.requestPermissions(this.getActivity(), permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            return false;
        }

        return true;
    }


    /**
     * Check Google Play Services availability
     * @return true if available
     */
    private boolean isPlayServicesAvailable() {
        try {
            // Only ConnectionResult.SUCCESS counts as available; states such as an update being
            // required return false.
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            return status == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            // Any exception, for example a detached fragment giving a null activity, is treated as
            // Play Services being unavailable.
            return false;
        }
    }


    /**
     * Records a completed registration: it sets "checkRegi" to "reg" and, when isReg is true, sets
     * verification to "2". It then asks AssistantActivity to show the SMS OTP login and finally
     * sets "callme" to "nocallMe". WhatsAppVerifyTask calls it with isReg true when the reply
     * result is "0".
     */
    public void markRegistered(Context context, boolean isReg) {
        SharedPreferences registerdUser = context.getSharedPreferences("registerdUser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = registerdUser.edit();
        editor.putString("checkRegi", "reg");
        editor.apply();
        if (isReg) {
            SharedPreferences userDetailPref = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = userDetailPref.edit();
            editor2.putString("verification", "2");
            editor2.apply();
        }
        // The screen switch happens between the preference writes. The "callme" value below is
        // applied after displaySmsOtpLogin has been called.
        AssistantActivity.getInstance().displaySmsOtpLogin();
        SharedPreferences saveCallMe = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor3 = saveCallMe.edit();
        editor3.putString("callme", "nocallMe");
        editor3.apply();
    }


    /**
     * Single click handler for every listener registered in onCreateView; it dispatches on the
     * clicked view's id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.supportChatReg) {
            fetchInitUrl();
        }else if(v.getId() == R.id.gmailLayout) {
            // The Gmail row calls signOut on the helper. googleSignIn is non-null only when Play
            // Services was available, and the row is hidden otherwise.
            googleSignIn.signOut();
        }else if (v.getId() == R.id.changeCounty) {
            // The country row toggles the right-hand drawer: it closes the drawer if open,
            // otherwise clears the search and opens the list.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                // Clears the query without submitting it, then forces the SearchView expanded and
                // focused so typing filters straight away.
                countrySearch.setQuery("", false);
                countrySearch.performClick();
                countrySearch.requestFocus();
                countrySearch.setIconifiedByDefault(true);
                countrySearch.setFocusable(true);
                countrySearch.setIconified(false);
                countrySearch.requestFocusFromTouch();
                drawerLayout.openDrawer(Gravity.RIGHT);
                // Builds a fresh adapter over the full countryItems list each time the drawer
                // opens, and attaches it to the list.
                countryAdapter = new CountryAdapter(getActivity(), countryItems);
                countryList.setAdapter(countryAdapter);
                drawerLayout.openDrawer(Gravity.RIGHT);
                // hideKeyboardFor returns true only if a keyboard was actually hidden for v's
                // window; hideSoftKeyboard then also hides it for the currently focused view.
                if (hideKeyboardFor(getActivity(), v)) {
                    hideSoftKeyboard();
                }
            }
        } else if (v.getId() == R.id.goBackToPage) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (v.getId() == R.id.signInBtn) {
            if (hideKeyboardFor(getActivity(), v)) {
                hideSoftKeyboard();
            }
            String mobNum = phoneNumEdit.getText().toString();

            // The empty check runs on the raw text. Input of only symbols passes it, leaves mobNum
            // empty after stripping, and phoneNumber becomes the bare dial code.
            if (String.valueOf(phoneNumEdit.getText().toString()).length() < 1) {
                showSnackbar("Mobile number required!");
            } else {
                if (isNetworkAvailable(getActivity())) {
                    // Example: typed "(012) 345-678" with "+44" shown becomes digits "012345678",
                    // then one leading zero is dropped to "12345678", then the prefix is added to
                    // give phoneNumber "4412345678".
                    mobNum = mobNum.replaceAll("\\D+", "");//replace all special characters
                    String seconDigit = mobNum.isEmpty() ? "" : String.valueOf(mobNum.charAt(0));
                    if (seconDigit.equals("0")) {
                        phoneNumber = mobNum.substring(1);
                    } else {
                        phoneNumber = mobNum;
                    }
                    phoneNumber = countryCodeView.getText().toString().replace("+", "") + phoneNumber;
                    // The task receives the fragment's current country, which it saves with the
                    // number once the reply arrives.
                    checkSmsTask = new CheckSmsTask(getActivity(), country);
                    checkSmsTask.execute();
                } else {
                    NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
                    dialog.create(getActivity(), "Chat - Network Failure");
                    dialog.show();
                }
            }
        }
    }

    /**
     * API 33 and above also asks for notification permission. API 23 to 32 asks only for the phone
     * permissions. Below 23 nothing is requested at runtime. A null activity skips the request
     * entirely.
     */
    private void checkPermissionsForVersion() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
            requestPermissions(true);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity() != null) {
            requestPermissions(false);
        }
    }

    /**
     * Action callback for the snackbar's OK button; it only dismisses the given snackbar.
     */
    private static void dismissSnackbar(Snackbar snack, View view) {
        snack.dismiss();
    }

    /**
     * Shows a long snackbar on the activity's content root with a yellow "okay" action that
     * dismisses it. It needs the fragment to be attached, since getActivity() is dereferenced.
     */
    public void showSnackbar(String message) {

        View rootView = getActivity().findViewById(android.R.id.content); // Using root view for Snackbar
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor((Color.parseColor("#FFF200")));
        snackbar.setAction(getActivity().getResources().getString(R.string.okay), view -> dismissSnackbar(snackbar, view));
        snackbar.show();
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the sign-in layout, then wires views, restores saved state, builds the country
        // list, styles the search box, shows an optional popup and sets up Google sign-in.
        View mContentView = inflater.inflate(R.layout.ss_signin_2024, container, false);

        // Forces English into the activity's Resources before any strings are loaded here, such as
        // R.array.countries and R.string.okay.
        setLocale("en");

        // Published before any listener can fire, so callers that reach this fragment through the
        // static field see it while the view exists.
        instance = this;

        // Permissions are checked again every time the view is created.
        initPermissions(getActivity());
        // Marks "firstlogin" as the last activity in the "X" preferences. A checksms reply with
        // result "2" later overwrites it with "accDetails".
        SharedPreferences lastActivityUrl = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = lastActivityUrl.edit();
        editor1.putString("lastActivity", "firstlogin");
        editor1.apply();

        phoneNumEdit = mContentView.findViewById(R.id.phoneNumEdittext);
        flagView = mContentView.findViewById(R.id.conFlag2);
        countryNameView = mContentView.findViewById(R.id.CountryName2);
        countryCodeView = mContentView.findViewById(R.id.countryCode);
        countrySearch = (SearchView) mContentView.findViewById(R.id.searchName1);
        drawerLayout = mContentView.findViewById(R.id.drawer_layout12);
        changeCountryLayout = mContentView.findViewById(R.id.changeCounty);
        changeCountryLayout.setOnClickListener(this);
        supportChatLayout = mContentView.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);
        goBackView = mContentView.findViewById(R.id.goBackToPage);
        goBackView.setOnClickListener(this);
        gmailFullLayout = mContentView.findViewById(R.id.gmailFullLayout);
        gmailLayout = mContentView.findViewById(R.id.gmailLayout);
        gmailLayout.setOnClickListener(this);
        signUpFooter = mContentView.findViewById(R.id.signUpFooter);
        signInButton = mContentView.findViewById(R.id.signInBtn);
        signInButton.setOnClickListener(this);
        loadingView = mContentView.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);

        // "N/A" is the sentinel for a missing key throughout this method, and the checks below
        // compare against it.
        SharedPreferences userDetailPref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        country = userDetailPref.getString("country", "N/A");
        comName = userDetailPref.getString("comName", "N/A");
        dialCode = userDetailPref.getString("conNum", "N/A");
        apiDomain = userDetailPref.getString("apiDomainName", "rest.service.example");
        String savedNumber = userDetailPref.getString("mNumber", "N/A");
        checkSupport = userDetailPref.getString("checkSupport", "N/A");
        String url = userDetailPref.getString("imageurl", "N/A");
        String actionUrl = userDetailPref.getString("popupmessage", "N/A");
        String action = userDetailPref.getString("buttonAction", "N/A");
        //Help Support chat visibility show and hide
        if (checkSupport.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);

        } else {
            supportChatLayout.setVisibility(View.GONE);
        }
        // Example: dialCode "44" and savedNumber "4412345678". The number is longer than the code
        // and starts with it, so the field shows "12345678".
        if (!savedNumber.equals("N/A")) {
            // The strict length test means a saved number equal to the dial code alone, or one
            // that does not start with it, leaves the field empty.
            if ((savedNumber.length() > dialCode.length() && savedNumber.substring(0, dialCode.length()).equals(dialCode))) {
                String result = savedNumber.substring(dialCode.length());
                phoneNumEdit.setText(result);

            } else {
                phoneNumEdit.setText("");
            }
            // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
            // then clears the flag background.
            int flagResXd = getActivity().getResources().getIdentifier(country.toLowerCase(), "drawable", getActivity().getPackageName());
            flagView.setBackgroundResource(flagResXd);
        }

        // With a stored country, the header shows its name, "+" and dial code, and the three
        // values are mirrored into "get_contry_name", the same file the list picker writes.
        if (!country.equals("N/A")) {
            countryNameView.setText(comName);
            countryCodeView.setText("+" + dialCode);
            int flagResXd = getActivity().getResources().getIdentifier(country.toLowerCase(), "drawable", getActivity().getPackageName());
            flagView.setBackgroundResource(flagResXd);

            SharedPreferences get_contry = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
            SharedPreferences.Editor saveCountry = get_contry.edit();
            saveCountry.putString("country", country);
            saveCountry.putString("countryName", comName);
            saveCountry.putString("country_code", dialCode);
            saveCountry.apply();

        }


        // One CountryItem is made per string in the countries array, in resource order;
        // CountryAdapter decides how each string is shown.
        countryList = (ListView) mContentView.findViewById(R.id.listCountry12);
        countries = getResources().getStringArray(R.array.countries);
        countryItems = new ArrayList<CountryItem>();

        for (String coName : countries) {
            CountryItem item = new CountryItem(coName);

            countryItems.add(item);
        }
        countryAdapter = new CountryAdapter(getActivity(), countryItems);

        countryList.setAdapter(countryAdapter);


        // The picked name, ISO code and dial code are read from the clicked row's own TextViews,
        // so they are the values the adapter displayed.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CountryItem selectedItem = countryItems.get(i);

                TextView txtCounName =  (TextView) view.findViewById(R.id.custTxtView);
                TextView isonCode = (TextView) view.findViewById(R.id.isonCode);
                TextView txtCounCode = (TextView) view.findViewById(R.id.conFalgCode);

                String namess = txtCounName.getText().toString().trim();
                String isonCodess = isonCode.getText().toString().trim();
                String confCodess = txtCounCode.getText().toString().trim();

                countryNameView.setText(namess);
                countryCodeView.setText("+" + confCodess);

                // The flag drawable is looked up by the lower-cased ISO code, matching the lookup
                // in onCreateView.
                int flagResXd = getActivity().getResources().getIdentifier(isonCodess.toLowerCase(), "drawable", getActivity().getPackageName());
                flagView.setBackgroundResource(flagResXd);


                // The selection is saved to two files: "get_contry_name" gets the code and name,
                // and SaveUserDetails gets the lower-cased code, name and dial code, which the
                // next onCreateView restores.
                SharedPreferences get_contry = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
                SharedPreferences.Editor saveCountry = get_contry.edit();
                saveCountry.putString("country", isonCodess);
                saveCountry.putString("countryName", namess);
                saveCountry.apply();

                SharedPreferences saveDetails = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor userCountry = saveDetails.edit();

                // The field is updated as well, so the next sign-in tap passes the newly picked
                // country to CheckSmsTask.
                country = isonCodess.toLowerCase();

                userCountry.putString("country", isonCodess.toLowerCase());
                userCountry.putString("comName", namess);
                userCountry.putString("conNum", confCodess);
                userCountry.apply();

                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });


        // Search view icons and text style
        int magId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView imgClose = (ImageView) countrySearch.findViewById(magId);
        imgClose.setImageResource(R.drawable.zoom_contact_default_border);
        // The empty click listener adds no behaviour; expanding and focusing are handled in
        // onClick.
        countrySearch.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        int searchCloseIconId = countrySearch.getContext().getResources()
                .getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeIcon = (ImageView) countrySearch.findViewById(searchCloseIconId);
        closeIcon.setImageResource(R.drawable.list_delete_over);

        int searchTextId = countrySearch.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) countrySearch.findViewById(searchTextId);
        searchText.setTextColor(Color.WHITE);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // Every change in the query text is passed to the adapter's filter. Both callbacks return
        // false, so the SearchView keeps its default handling.
        countrySearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                countryAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });
        // Popup display
        if (!actionUrl.equals("0")) {
            PopupDialog dailog = new PopupDialog();
            dailog.init(getActivity(), url, actionUrl, action, this);
            dailog.showPopup();
        }
        // Without Play Services the whole Gmail section is hidden and googleSignIn stays null.
        // Otherwise the helper gets the activity, the spinner, an Identity sign-in client and a
        // request code, and initClient runs before the section is shown.
        if(!isPlayServicesAvailable()) {
            gmailFullLayout.setVisibility(View.GONE);
        } else {
            googleSignIn = new GoogleSignInHelper(getActivity(), loadingView, Identity.getSignInClient(getActivity()), 2098);
            googleSignIn.initClient();
            gmailFullLayout.setVisibility(View.VISIBLE);
        }
        return mContentView;
    }

    /**
     * When status is true, this starts GoogleAuthLogin with the given email, name, token and
     * stored apiDomain rather than showing a dialog. When status is false, it shows a short "Try
     * another way" toast.
     */
    public void showOtpDialog(boolean status, String email, String name, String token) {
        if(status) {
            new GoogleAuthLogin(getActivity(), email, name, token, apiDomain).startAuth();
        } else {
            Toast.makeText(getActivity(), "Try another way", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the static handle and, if fetchInitUrl attached a listener, removes it so no Firebase
     * callback reaches a view that no longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null) {
            instance = null;
        }
        if (valueListener != null) {
            database.removeEventListener(valueListener);
        }
    }


    /**
     * SignIn loading Asynctask-------
     */
    public class CheckSmsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Country captured at construction. onPostExecute writes it to SaveUserDetails together
         * with phoneNumber once any reply arrives.
         */
        String country;
        Context context;

        /**
         * Runs the "checksms" request for phoneNumber and routes the reply to the next
         * registration or login step. The context is used for preferences and the device id.
         */
        public CheckSmsTask(Context context, String country) {
            this.context = context;
            this.country = country;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts, so the spinner is visible while
            // waiting.
            loadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Sends the request on a background thread with the number, an sms flag and the device's
         * ANDROID_ID under the "imei" key.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Android id, sent as imei
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            ApiClient apiClient = new ApiClient();
            try {
                // The double-brace map is an anonymous HashMap subclass; it reads phoneNumber from
                // the enclosing fragment when the request is built.
                apiResponse = apiClient.sendRequest(apiDomain, new HashMap<String, String>() {{
                    put("method", "checksms");
                    put("returnformat", "json");
                    put("os", "Android");
                    put("username_lanvolia", phoneNumber);
                    put("sms", "1");
                    put("imei", androidId);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    // The number and country are saved before parsing, so they persist even when
                    // the reply is malformed or reports an error.
                    SharedPreferences userDetailPref = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = userDetailPref.edit();
                    editor.putString("country", country);
                    editor.putString("mNumber", phoneNumber);
                    editor.apply();
                    JSONObject json = new JSONObject(apiResponse);
                    String result = json.getString("result");
                    // Result "0" means an account with a returned password: the password is
                    // stored, the email cleared, registration marked, and AssistantActivity shows
                    // the completed state.
                    if (result.equals("0")) {
                        String savedPass = json.getString("password");
                        SharedPreferences userDetailPref3 = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = userDetailPref3.edit();
                        editor2.putString("country", country);
                        editor2.putString("mNumber", phoneNumber);
                        editor2.putString("uEmail", "");
                        editor2.putString("uPassword", savedPass);
                        editor2.apply();

                        SharedPreferences registerdUser = context.getSharedPreferences("registerdUser", Context.MODE_PRIVATE);
                        SharedPreferences.Editor regdUser = registerdUser.edit();
                        regdUser.putString("checkRegi", "reg");
                        regdUser.apply();

                        AssistantActivity.getInstance().showRegistrationComplete();

                    } else {
                        switch (result) {
                            // "yes" is the login path: the verification state and OTP channel
                            // fields are saved with userType "login", then a login dialog is
                            // chosen.
                            case "yes":
                                JSONArray optionArray = json.getJSONArray("options");
                                SharedPreferences userDetailPref2 = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor3 = userDetailPref2.edit();
                                String checkVerification = json.getString("verification");
                                // Verification mapping: "0" is stored as "1"; "1" or "2" is stored
                                // as "3", with the raw value kept in "fbVerification"; any other
                                // value leaves the stored verification unchanged.
                                if (checkVerification.equals("0")) {
                                    editor3.putString("verification", "1");
                                } else if (checkVerification.equals("1") || checkVerification.equals("2")) {
                                    editor3.putString("verification", "3");
                                    editor3.putString("fbVerification", json.getString("verification"));
                                }
                                editor3.putString("whatsappsupport", json.getString("whatsappsupport"));
                                editor3.putString("smsno", json.getString("smsno"));
                                editor3.putString("sendotp", json.getString("sendotp"));
                                editor3.putString("callno", json.getString("callno"));
                                editor3.putString("sendcall", json.getString("sendcall"));
                                editor3.putString("userType", "login");
                                editor3.apply();
                                String sendOtpOnLogin;
                                // Two options give "both", and exactly one gives that element's
                                // text. Zero or more than two also fall back to "both". Example:
                                // ["SMS"] gives "SMS", which is lower-cased to "sms" when passed
                                // on.
                                if (optionArray.length() == 2) {
                                    sendOtpOnLogin = "both";
                                }else if (optionArray.length() == 1) {
                                    sendOtpOnLogin = optionArray.get(0).toString();
                                }else{
                                    sendOtpOnLogin = "both";
                                }
                                String numChange = json.getString("sendcall");
                                String callNomber = json.getString("callno");
                                // Example: sendcall "0" with callno "5" shows the number-change
                                // dialog. sendcall "1", or callno "0", shows the WhatsApp dialog
                                // with the chosen option list.
                                if (!numChange.equals("0") || callNomber.equals("0")) {
                                    WhatsAppVerifyDialog log2 = new WhatsAppVerifyDialog();
                                    log2.create(context, false, phoneNumber);
                                    log2.show(sendOtpOnLogin.toLowerCase());
                                } else {
                                    NumberChangeLoginDialog log3 = new NumberChangeLoginDialog();
                                    log3.create(getActivity(), phoneNumber, "login");
                                    log3.show();
                                }
                                break;

                            // "no" is the sign-up path: the same verification mapping as "yes",
                            // userType "signup", registration marked, and "callme" set to "resend"
                            // at the end.
                            case "no":
                                // Any exception in this block, including a missing JSON field, is
                                // caught silently, so the later steps, such as the dialog choice
                                // and the "callme" write, do not run.
                                try {
                                    SharedPreferences userDetailPref1 = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor1 = userDetailPref1.edit();
                                    String verification = json.getString("verification");
                                    if (verification.equals("0")) {
                                        editor1.putString("verification", "1");
                                    } else if (verification.equals("1") || verification.equals("2")) {
                                        editor1.putString("verification", "3");
                                        editor1.putString("fbVerification", json.getString("verification"));
                                    }
                                    editor1.putString("whatsappsupport", json.getString("whatsappsupport"));
                                    editor1.putString("smsno", json.getString("smsno"));
                                    editor1.putString("sendotp", json.getString("sendotp"));
                                    editor1.putString("callno", json.getString("callno"));
                                    editor1.putString("sendcall", json.getString("sendcall"));
                                    editor1.putString("userType", "signup");
                                    editor1.apply();
                                    SharedPreferences registerdUser2 = context.getSharedPreferences("registerdUser", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor regdUser2 = registerdUser2.edit();
                                    regdUser2.putString("checkRegi", "reg");
                                    regdUser2.apply();
                                    String num = json.getString("sendcall");
                                    String num2 = json.getString("callno");
                                    // This test is the exact complement of the "yes" branch's.
                                    // Here only sendcall "0" with a non-"0" callno opens the
                                    // number-change dialog; every other case goes to code entry.
                                    if (num.equals("0") && !num2.equals("0")) {
                                        NumberChangeLoginDialog log4 = new NumberChangeLoginDialog();
                                        log4.create(getActivity(), phoneNumber, "login");
                                        log4.show();
                                    } else {
                                        AssistantActivity.getInstance().showEnterCode();
                                    }
                                    SharedPreferences saveCallMe = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor callResend = saveCallMe.edit();
                                    callResend.putString("callme", "resend");
                                    callResend.apply();
                                } catch (Exception e) {

                                }
                                break;

                            case "1":
                                // Shows a long toast with its text centred; if getView returns
                                // null, centerTextViews does nothing because null fails both of
                                // its instanceof tests.
                                Toast toast = Toast.makeText(getActivity(), "Incorrect phone number!!\nTry again with a valid phone number", Toast.LENGTH_LONG);
                                centerTextViews(toast.getView());
                                toast.show();
                                break;

                            case "2":
                                // "2" is a new account that needs details: "callme" is reset to
                                // "N/A", "accDetails" is recorded as the last activity, and the
                                // option list is reduced as in "yes".
                                JSONArray optionArray1 = json.getJSONArray("options");
                                SharedPreferences saveCallMe1 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                                SharedPreferences.Editor callResend1 = saveCallMe1.edit();
                                callResend1.putString("callme", "N/A");
                                callResend1.apply();
                                SharedPreferences lastActivityUrl = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor15 = lastActivityUrl.edit();
                                editor15.putString("lastActivity", "accDetails");
                                editor15.apply();
                                String sendOtpOnReg = "";
                                String  verification= "";
                                String recaptcha2= "";
                                if (optionArray1.length() == 2) {
                                    sendOtpOnReg = "both";
                                }else if (optionArray1.length() == 1) {
                                    sendOtpOnReg = optionArray1.get(0).toString();
                                }else{
                                    sendOtpOnReg = "both";
                                }
                                // Unlike "yes" and "no", the raw verification value is stored
                                // unmapped, along with the recaptcha value and the lower-cased
                                // send options. Failures here are caught silently.
                                try {
                                    verification = json.getString("verification");
                                    recaptcha2 = json.getString("recaptcha");

                                    SharedPreferences userDetailPref4 = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor4 = userDetailPref4.edit();
                                    editor4.putString("verification", verification);
                                    editor4.putString("recaptcha", recaptcha2);
                                    editor4.putString("sendOptions", sendOtpOnReg.toLowerCase());

                                    editor4.putString("whatsappsupport", json.getString("whatsappsupport"));
                                    editor4.putString("smsno", json.getString("smsno"));
                                    editor4.putString("sendotp", json.getString("sendotp"));
                                    editor4.putString("callno", json.getString("callno"));
                                    editor4.putString("sendcall", json.getString("sendcall"));
                                    editor4.putString("userType", "signup");
                                    editor4.apply();
                                }catch (Exception e){

                                }
                                // recaptcha2 starts as "" and getString never returns null, so
                                // showAccountDetails runs every time this case is reached,
                                // including when the block above threw.
                                if(null != recaptcha2){
                                    AssistantActivity.getInstance().showAccountDetails();
                                }
                                break;

                            default:
                                // Any other result value gets a generic contact-support toast.
                                Toast.makeText(getActivity(), "Please Contact Example Support", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                    loadingView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // A reply without "result", or a JSONException from any branch above, lands
                    // here. The body is parsed again to see whether "blocked" is "1", and the
                    // blocked dialog is shown only while LinphoneActivity is instantiated.
                    try {
                        //Check if IP address is blocked
                        JSONObject json = new JSONObject(apiResponse);
                        String blocked = json.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog ipdialog = new BlockedIpDialog();
                                ipdialog.create(getActivity(), "Checksms_1");
                                ipdialog.show();
                            }
                        }
                    } catch (Exception e1) {
                        // Reached when the reply is not JSON or has no "blocked" key; the toast is
                        // shown only while the fragment is attached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (NullPointerException e) {
                }
                // Also reached after a NullPointerException from the branches above, such as a
                // null getActivity() once the fragment is detached; that exception is swallowed
                // without any message.
                loadingView.setVisibility(View.GONE);
            } else {
                // A null reply, meaning the request failed or produced nothing, shows the network
                // dialog tagged "Checksms_1".
                NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
                dialog.create(getActivity(), "Checksms_1");
                dialog.show();
            }
            loadingView.setVisibility(View.GONE);
        }
    }



    /**
     * Walks the view tree depth-first and centres every TextView it finds; other leaf views are
     * left as they are.
     */
    void centerTextViews(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setGravity(Gravity.CENTER);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                centerTextViews(child);
            }
        }
    }


    /**
     * Sends "whatsappverify" for the current phoneNumber. On result "0" it marks the user
     * registered through markRegistered; on result "1" it shows a verification error dialog.
     */
    public class WhatsAppVerifyTask extends AsyncTask<Void, Void, Void> {
        Context context;

        public WhatsAppVerifyTask(Context context) {

            this.context = context;

        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ApiClient apiCalling = new ApiClient();
            try {
                // Unlike CheckSmsTask, this uses AssistantActivity's API URL instead of apiDomain
                // and the key "username". It writes the same shared apiResponse field.
                apiResponse = apiCalling.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "whatsappverify");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                }});

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    JSONObject json = new JSONObject(apiResponse);
                    String result = json.getString("result");

                    if (result.equals("1")) {
                        VerificationCodeErrorDialog profileErr = new VerificationCodeErrorDialog();
                        profileErr.create(getActivity(), "WhatsAppVerify_1");
                        profileErr.show();
                    } else if (result.equals("0")) {
                        markRegistered(context, true);
                    } else {
                        Toast.makeText(getActivity(), "Please Contact Example Support", Toast.LENGTH_SHORT).show();
                    }
                    loadingView.setVisibility(View.GONE);
                } catch (JSONException jsonEx) {
                    try {
                        JSONObject json = new JSONObject(apiResponse);
                        String blocked = json.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog ipdialog = new BlockedIpDialog();
                                ipdialog.create(getActivity(), "WhatsAppVerify_1");
                                ipdialog.show();
                            }
                        }
                    } catch (Exception eA) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                loadingView.setVisibility(View.GONE);
            } else {
                // A null reply shows the network dialog tagged "WhatsAppVerify_1".
                NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
                dialog.create(getActivity(), "WhatsAppVerify_1");
                dialog.show();
            }
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Hides the keyboard using the focused view's window token. It does nothing when no view has
     * focus, and it needs an attached activity.
     */
    private void hideSoftKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the InputMethodManager's answer, which is true only when the keyboard was actually
     * hidden. It returns false without trying when the context or view is null.
     */
    public static boolean hideKeyboardFor(Context context, View view) {

        if (context != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            return inputManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Reports true only when an active network exists and is connected. The context must be
     * non-null.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Does one lookup of "initUrl" when support is enabled. The row is disabled and the spinner
     * shown until a callback arrives, which blocks repeat taps.
     */
    public void fetchInitUrl() {
        if (checkSupport.equals("0")) {
            loadingView.setVisibility(View.VISIBLE);
            supportChatLayout.setEnabled(false);
            // The reference points at the database root; the whole root snapshot is delivered and
            // "initUrl" is read from it.
            database = FirebaseDatabase
                    .getInstance("https://example-db.firebaseio.example")
                    .getReference();

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // On data, the spinner is hidden, the chat launcher starts with the URL, the
                    // row is re-enabled and the listener removed, so the lookup acts once despite
                    // being a value listener.
                    if (dataSnapshot.exists()) {
                        DataSnapshot snapshot = dataSnapshot.child("initUrl");
                        Object value = snapshot.getValue();
                        final String initUrl = value.toString();

                        loadingView.setVisibility(View.GONE);
                        SupportChatLauncher launcher = new SupportChatLauncher(getActivity(), initUrl);
                        launcher.startCheck();
                        supportChatLayout.setEnabled(true);
                        if (valueListener != null) {
                            database.removeEventListener(valueListener);

                        }
                    } else {
                        loadingView.setVisibility(View.GONE);
                        supportChatLayout.setEnabled(true);
                        Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                        if (valueListener != null) {
                            database.removeEventListener(valueListener);

                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingView.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    if (valueListener != null) {
                        database.removeEventListener(valueListener);

                    }
                }

            };

            // The field is assigned right after registration. Firebase delivers callbacks on the
            // main thread later, so valueListener is already set when a callback removes it.
            database.addValueEventListener(listener);
            valueListener = listener;
        } else {
            Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Public entry point for WhatsApp verification. It runs a new task only when a network is
     * connected and otherwise shows a connectivity toast.
     */
    public void startWhatsAppVerify() {
        if (isNetworkAvailable(getActivity())) {
            whatsAppTask = new WhatsAppVerifyTask(getActivity());
            whatsAppTask.execute();
        }else {
            Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Sets the JVM default locale and updates the activity's Resources with a new Configuration
     * carrying only that locale. Any failure, such as a null activity, is ignored.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());

        } catch (Exception e) {

        }
    }

    /**
     * Delegates to checkPermissionsForVersion, which reads the activity directly rather than the
     * passed context.
     */
    public void initPermissions(Context context) {
        checkPermissionsForVersion();
    }


}
