/*
 * Runs the phone-number sign-up screen: the user picks a country from a searchable drawer list,
 * types a mobile number, and submits it to a registration API in a background task. Country
 * choice, prefilled number, Google-derived name and email, and a referral code are read from and
 * written to SharedPreferences, so this screen and others share them. A successful registration
 * starts a second task that checks the account's email status and then hands control to
 * AssistantActivity's verification screen. Both tasks write their reply into the shared
 * serverResponse field, so the second overwrites the first. A support-chat button reads a start
 * URL once from Firebase Realtime Database.
 */
package app.signup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.styles.CountryAdapter;
import app.styles.CountryItem;
import app.login.SupportChatLauncher;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import api.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.signin_signup.HCaptchaActivity;

import ui.SuccessFailDialog;
import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;

public class SignupFragment extends Fragment implements View.OnClickListener {

    /**
     * Set to this fragment in onCreateView and cleared in onDestroyView, so it is non-null only
     * while the view exists.
     */
    public static SignupFragment instance;
    private SearchView searchView;
    private ListView countryList;
    private String[] countryNames;
    private EditText phoneNumberInput;
    private TextView countryNameText;
    private TextView countryCodeText;
    int verificationType;

    private TextView backToLoginView;
    private TextView goBackView;
    private CardView signUpButton;
    private LinearLayout supportChatLayout;
    private RelativeLayout changeCountryLayout;
    private ImageView countryFlagView;
    String savedCountry;
    String savedCountryName;
    String savedCountryCode;
    /**
     * googleEmail and the two name fields are filled in onCreateView from SaveUserDetails and
     * passed to RegisterTask, which sends them as the email and name fields.
     */
    String googleEmail="";
    String firstName="", lastName="";
    /**
     * Shared by RegisterTask and EmailStatusTask. Each doInBackground overwrites it and each
     * onPostExecute parses it. A request that throws IOException leaves whatever value was stored
     * before, which starts as "".
     */
    String serverResponse = "";
    private LottieAnimationView loadingAnimation;
    /**
     * Replaced in onCreateView by an 8-character generated value. RegisterTask sends it as the
     * password field and, on success, stores it under tempWebLoginPass.
     */
    String tempPassword = "PASSWORD_PLACEHOLDER";

    LinearLayout captchaLayout;
    CheckBox captchaCheckBox;
    ImageView captchaDoneIcon;
    String reCaptchaValue;
    /**
     * Kept in fields so the running task object stays reachable. The sign-up button is disabled
     * while a RegisterTask runs and re-enabled in its onPostExecute.
     */
    RegisterTask registerTask;
    EmailStatusTask emailStatusTask;
    String[] countryEntries;
    ArrayList<CountryItem> countryItems;
    CountryAdapter countryAdapter;
    DatabaseReference databaseRef;
    /**
     * Holds the support-chat listener so the callback itself and onDestroyView can detach it from
     * databaseRef.
     */
    ValueEventListener databaseListener;
    /**
     * Starts from the stored referralCode, defaulting to "0". A Firebase dynamic link can replace
     * it, and it is reset to "0" in preferences after a successful sign-up.
     */
    String referralCode;
    public DrawerLayout drawerLayout;

    /**
     * Hides the soft keyboard for whichever view has focus in the activity. It does nothing when
     * no view has focus.
     */
    private void hideKeyboard() {
        // Hide keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the result of hideSoftInputFromWindow, which is true only when the keyboard was
     * actually hidden. It returns false when either argument is null.
     */
    public static boolean hideKeyboardFromView(@Nullable Context context, @Nullable View view) {
        if (context != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            return inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            return false;
        }

    }

    /**
     * Shows a long Snackbar on the activity's content view. Its OK action, tinted with the yellow
     * colour, closes the bar.
     */
    public void showSnackbar(String warnings) {


        // Create a Snackbar with the message
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), warnings, Snackbar.LENGTH_LONG);


        // Yellow color (#FFF200)
        snackbar.setActionTextColor(Color.parseColor("#FFF200"));

        // Add an OK action that dismisses the Snackbar
        snackbar.setAction(getActivity().getResources().getString(R.string.okay), view -> dismissSnackbar(snackbar, view));


        snackbar.show();
    }

    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    /**
     * Forces the process default locale and the activity's resource configuration to the given
     * language. Any exception is swallowed, so the call never fails visibly.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        } catch (Exception e) {


        }
    }

    /**
     * Dispatches clicks by view id for the five views registered in onCreateView: back to login,
     * country drawer toggle, drawer close, support chat, and sign-up.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backToLogin) {
            AssistantActivity.getInstance().showFirstLogin();
        } else if (view.getId() == R.id.changeCounty) {
            // The country row acts as a toggle. A second tap while the right-hand drawer is open
            // closes it instead of reopening it.
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                // SearchView Setting

                searchView.setQuery("", false);
                searchView.performClick();
                searchView.requestFocus();
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setIconified(false);
                searchView.requestFocusFromTouch();
                drawerLayout.openDrawer(Gravity.RIGHT);
                // Replaces the previous adapter, whose filter may have narrowed the list, with a
                // new one built from the full countryItems.
                countryAdapter = new CountryAdapter(getActivity(), countryItems);
                countryList.setAdapter(countryAdapter);


                drawerLayout.openDrawer(Gravity.RIGHT);
                Context context = getActivity();

                // Calls hideKeyboard only when hiding via the tapped view reported success, so the
                // keyboard is hidden from both the clicked view's window and the focused view.
                if (SignupFragment.hideKeyboardFromView(context, view)) {
                    hideKeyboard();
                }
            }
        } else if (view.getId() == R.id.goBackToPage) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }else if(view.getId()== R.id.supportChatReg){

            // Shows the spinner and disables the button so repeated taps cannot attach more
            // listeners before the first reply arrives.
            loadingAnimation.setVisibility(View.VISIBLE);
            supportChatLayout.setEnabled(false);
            // Listens on the database root, so the snapshot holds every top-level child, including
            // initUrl.
            databaseRef = FirebaseDatabase.getInstance("https://PROJECT_ID.firebaseio.com").getReference();

            // Create a listener
            ValueEventListener listener = new ValueEventListener() {

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingAnimation.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    if (databaseListener != null) {
                        databaseRef.removeEventListener(databaseListener);
                    }
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // Reads the initUrl child of the root snapshot and passes it to
                        // SupportChatLauncher, which performs the launch check.
                        String url = dataSnapshot.child("initUrl").getValue().toString();
                        loadingAnimation.setVisibility(View.GONE);
                        new SupportChatLauncher(getActivity(), url).startCheck();
                        supportChatLayout.setEnabled(true);
                        if (databaseListener != null) {
                            databaseRef.removeEventListener(databaseListener);
                        }
                    } else {
                        loadingAnimation.setVisibility(View.GONE);
                        supportChatLayout.setEnabled(true);
                        Toast.makeText(getActivity(),"Please Contact Support",Toast.LENGTH_SHORT).show();
                        if (databaseListener != null) {
                            databaseRef.removeEventListener(databaseListener);
                        }
                    }


                }
            };
            // The listener is stored in databaseListener right after attaching, so the callbacks
            // and onDestroyView can remove that same instance.
            databaseRef.addValueEventListener(listener);
            databaseListener = listener;

        }else if (view.getId() == R.id.signUpBtn) {
            // Rejects an empty field before disabling the button. The check below catches input
            // that has characters but no digits.
            if (phoneNumberInput.getText().toString().length() < 1) {
                showSnackbar("Mobile number required!");
            } else {
                signUpButton.setEnabled(false);
                hideKeyboard();

                SharedPreferences prefsReCaptcha = getActivity().getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0);
                // Keeps only digits. For example, "(07) 123-456" becomes "07123456". Input like
                // "--" becomes empty, so the button is re-enabled and the same message is shown.
                String phoneNum = phoneNumberInput.getText().toString().replaceAll("\\D+", "");
                if (phoneNum.isEmpty()) {
                    signUpButton.setEnabled(true);
                    showSnackbar("Mobile number required!");
                    return;
                }
                String firstDigit = String.valueOf(phoneNum.charAt(0));

                // Drops exactly one leading zero, so "07123456" becomes "7123456". Only the first
                // zero is removed, so "007" becomes "07".
                if (String.valueOf(phoneNum.charAt(0)).equals("0")) {
                    // Remove the first 0 character from the string
                    phoneNum = phoneNum.substring(1);
                }

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                PackageInfo pInfo = null;

                try {
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {

                }

                // The full number is the country code label without its plus sign, followed by the
                // local digits. For example, "+44" and "7123456" give "447123456".
                String userPhoneNum = countryCodeText.getText().toString().replace("+", "") + phoneNum;

                String devicename = manufacturer + "-" + model;
                String deviceos = android.os.Build.VERSION.RELEASE;
                // Settings.Secure.ANDROID_ID is what is sent in the imei request field.
                String deviceimei = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                String appversion = pInfo.versionName;

                // The positional arguments map to password "0", googleAuth "1" and recaptchaToken
                // "0". The sent password field is tempPassword, not this "0".
                registerTask=new RegisterTask(getActivity(), userPhoneNum, "0","1", firstName,lastName, googleEmail, devicename, deviceos, referralCode, deviceimei, appversion, "0");
                registerTask.execute();

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, forces English, records this screen as the last activity, generates
        // the temporary password, wires every click target, restores saved country and number,
        // builds the country list, and starts resolving a dynamic link for a referral code.
        View view = inflater.inflate(R.layout.ss_signup, container, false);
        setLocale("en");


        instance = this;

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Writes the same lastActivity marker that onStart writes, so the marker is set both on
        // view creation and on every start.
        SharedPreferences prefActivity = getActivity().getSharedPreferences("X", 0);
        SharedPreferences.Editor editor2 = prefActivity.edit();
        editor2.putString("lastActivity", "signupGoogle");
        editor2.apply();


        // Configures the generator with lowercase, uppercase, digit and punctuation classes
        // enabled before asking for an 8-character value.
        CallRate.Builder builder = new CallRate.Builder();
        builder.useLower(true);
        builder.useUpper(true);
        builder.useDigits(true);
        builder.usePunctuation(true);
        CallRate password = builder.build();
        tempPassword = password.generate(8);


        // reCaptchaValue decides below whether the screen stays open: when it is null, the
        // activity returns to the first login screen.
        reCaptchaValue = getArguments().getString("reCaptchaValue");
        verificationType = getArguments().getInt("verificationType");


        phoneNumberInput = (EditText) view.findViewById(R.id.phoneNumEdittext);
        countryNameText = (TextView) view.findViewById(R.id.CountryName2);
        countryCodeText = (TextView) view.findViewById(R.id.countryCode);
        searchView = (SearchView) view.findViewById(R.id.searchName1);
        countryFlagView = (ImageView) view.findViewById(R.id.conFlag2);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout12);

        captchaLayout = (LinearLayout) view.findViewById(R.id.hCaptchaLayout);
        captchaCheckBox = (CheckBox) view.findViewById(R.id.hCaptcha);
        captchaDoneIcon = (ImageView) view.findViewById(R.id.doneHcapcha);

        goBackView = (TextView) view.findViewById(R.id.goBackToPage);
        goBackView.setOnClickListener(this);

        backToLoginView = (TextView) view.findViewById(R.id.backToLogin);
        backToLoginView.setOnClickListener(this);
        changeCountryLayout=(RelativeLayout) view.findViewById(R.id.changeCounty);
        changeCountryLayout.setOnClickListener(this);
        supportChatLayout=(LinearLayout)view.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);
        signUpButton = (CardView) view.findViewById(R.id.signUpBtn);
        signUpButton.setOnClickListener(this);

        loadingAnimation = (LottieAnimationView) view.findViewById(R.id.loadingProgress);
        loadingAnimation.setVisibility(View.GONE);
        // Each missing key falls back to "N/A", except referralCode, which falls back to "0".
        // Later checks compare against these exact defaults.
        SharedPreferences preference = getActivity().getSharedPreferences("SaveUserDetails", 0);

        savedCountry = preference.getString("country", "N/A");
        savedCountryName = preference.getString("comName", "N/A");
        savedCountryCode = preference.getString("conNum", "N/A");
        String userPhoneNum=preference.getString("mNumber", "N/A");
        referralCode = preference.getString("referralCode", "0");
        String saveUserName = preference.getString("checkSupport", "N/A");
        String userEmail = preference.getString("uEmail", "N/A");
        googleEmail = preference.getString("gEmail", "N/A");
        String googleName = preference.getString("googleName", "N/A");

        // Splits on whitespace and keeps the first two parts. For example, "Ana Maria Lopez" gives
        // first name "Ana" and last name "Maria". A one-word name leaves lastName as "".
        if (!googleName.equals("N/A")) {
            String[] nameParts = googleName.split("\\s+");
            if (nameParts.length > 0) {
                firstName = nameParts[0].trim().replaceAll(" ", "");
                if (nameParts.length > 1) {
                    lastName = nameParts[1].trim().replaceAll(" ", "");
                }
            }
        }

        // The support-chat entry is shown only when checkSupport holds "0". Any other value,
        // including the "N/A" default, hides it.
        if(saveUserName.equals("0")){
            supportChatLayout.setVisibility(View.VISIBLE);
        }else {
            supportChatLayout.setVisibility(View.GONE);
        }

        // Prefills the number only when the saved number starts with the saved code and is longer
        // than it. For example, "447123456" with code "44" shows "7123456". Otherwise the field is
        // cleared.
        if(!userPhoneNum.equals("N/A")) {
            if (userPhoneNum.length() > savedCountryCode.length() && userPhoneNum.substring(0, savedCountryCode.length()).equals(savedCountryCode)) {
                String modifiedPhoneNumber = userPhoneNum.substring(savedCountryCode.length());
                phoneNumberInput.setText(modifiedPhoneNumber);
            }else{
                phoneNumberInput.setText("");
            }
            int resourceId = getActivity().getResources().getIdentifier(savedCountry.toLowerCase(), "drawable", getActivity().getPackageName());
            countryFlagView.setBackgroundResource(resourceId);
        }


        // Shows the saved country and mirrors the country, country name and country code into the
        // get_contry_name preferences file.
        if (!savedCountry.equals("N/A")) {
            countryNameText.setText(savedCountryName);
            countryCodeText.setText("+" + savedCountryCode);

            int resourceId = getActivity().getResources().getIdentifier(savedCountry.toLowerCase(), "drawable", getActivity().getPackageName());
            countryFlagView.setBackgroundResource(resourceId);
            SharedPreferences pref = getActivity().getSharedPreferences("get_contry_name", 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("country", savedCountry);
            editor.putString("countryName", savedCountryName);
            editor.putString("country_code", savedCountryCode);
            editor.apply();


        }


        // Builds one CountryItem per entry of the countries string array. This full list backs
        // every adapter created here or in onClick.
        countryList = (ListView) view.findViewById(R.id.listCountry12);
        countryNames = getResources().getStringArray(R.array.countries);
        countryEntries = getResources().getStringArray(R.array.countries);
        countryItems = new ArrayList<>();

        for (int i = 0; i < countryEntries.length; i++) {
            CountryItem country = new CountryItem(countryEntries[i]);
            countryItems.add(country);
        }


        countryAdapter = new CountryAdapter(getActivity(), countryItems);

        countryList.setAdapter(countryAdapter);


        // Takes the name, ISO code and dialing code from the clicked row's text views. It updates
        // the labels and flag, saves the choice to both preference files, and closes the drawer.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                CountryItem selectedItem = countryItems.get(position);


                TextView textViewForeName = view.findViewById(R.id.custTxtView);
                TextView textViewIsoName = view.findViewById(R.id.isonCode);
                TextView textViewCody = view.findViewById(R.id.conFalgCode);


                String compName = textViewForeName.getText().toString().trim();
                String isoName = textViewIsoName.getText().toString().trim();
                String codeNum = textViewCody.getText().toString().trim();


                countryNameText.setText(compName);
                countryCodeText.setText("+" + codeNum);

                // Looks up a drawable named after the lowercased ISO code, so "GB" loads "gb".
                // When no such drawable exists, getIdentifier returns 0 and the background is
                // cleared.
                int resourceId = getActivity().getResources().getIdentifier(isoName.toLowerCase(), "drawable", getActivity().getPackageName());
                countryFlagView.setBackgroundResource(resourceId);


                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("get_contry_name", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("country", isoName);
                editor.putString("countryName", compName);
                editor.apply();

                // Keeps savedCountry and SaveUserDetails in step with the pick, so the next
                // onCreateView restores this country and its code.
                SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", 0);
                SharedPreferences.Editor editor2 = pref.edit();
                savedCountry = isoName.toLowerCase();
                editor2.putString("country", isoName.toLowerCase());
                editor2.putString("comName", compName);
                editor2.putString("conNum", codeNum);
                editor2.apply();
                drawerLayout.closeDrawer(Gravity.RIGHT);

            }
        });

        // Finds the SearchView's internal icon, close button and text views by their platform id
        // names so they can be restyled.
        int id = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchViewImageView = (ImageView) searchView.findViewById(id);
        searchViewImageView.setImageResource(R.drawable.zoom_contact_default_border);


        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = searchView.findViewById(closeButtonId);
        closeButtonImage.setImageResource(R.drawable.list_delete_over);

        // Get the TextView inside the SearchView using its ID
        int textViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = searchView.findViewById(textViewId);

        searchTextView.setTextColor(Color.WHITE);
        searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // Each keystroke runs the adapter's filter. Returning false leaves any default handling in
        // place.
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


        // A tap that checks the box immediately unchecks it and opens HCaptchaActivity. onResume
        // marks the box done only when AssistantActivity reports hCaptchaStatus as "yes".
        captchaCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (captchaCheckBox.isChecked()) {
                    captchaCheckBox.setChecked(false);
                    Intent i = new Intent(getActivity(), HCaptchaActivity.class);
                    startActivity(i);
                }
            }
        });

        // Both values of reCaptchaValue hide the captcha row. Only a missing argument changes the
        // flow, by returning to the first login screen.
        if(reCaptchaValue==null){
            AssistantActivity.getInstance().showFirstLogin();
        }else {
            if (reCaptchaValue.equals("1")) {
                captchaLayout.setVisibility(View.GONE);
            } else {
                captchaLayout.setVisibility(View.GONE);
            }
        }

        // The spinner stays visible until the dynamic-link lookup succeeds or fails. Both
        // listeners hide it again.
        loadingAnimation.setVisibility(View.VISIBLE);
        FirebaseDynamicLinks.getInstance().getDynamicLink(getActivity().getIntent()).addOnSuccessListener(getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData dataData) {
                // Read the referral code from the link
                if (dataData != null) {
                    Uri deepLink = dataData.getLink();
                    String deepLinkString = deepLink.toString();
                    referralCode = deepLinkString;
                    // Keeps everything after the marker as the code. For example, a link ending in
                    // ".com/apps/?ABC12" yields "ABC12", which is saved to SaveUserDetails for
                    // later sign-ups.
                    String searchString = ".com/apps/?";
                    int startIndex = referralCode.indexOf(searchString);
                    referralCode = referralCode.substring(startIndex + searchString.length());
                    SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("referralCode", referralCode);
                    editor.apply();
                    loadingAnimation.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),"ref-"+referralCode,Toast.LENGTH_LONG).show();

                } else {
                    loadingAnimation.setVisibility(View.GONE);

                }
            }
        }).addOnFailureListener(getActivity(), new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                loadingAnimation.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Clears the static instance and detaches a pending support-chat listener, so a late database
     * reply does not touch views of a destroyed fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null) {
            instance = null;
        }

        if (databaseListener != null) {
            databaseRef.removeEventListener(databaseListener);
        }
    }



    /**
     * Runs on returning from HCaptchaActivity. When the status is "yes", the checkbox is swapped
     * for the done icon. Any exception, such as a null status, is ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (AssistantActivity.getInstance().hCaptchaStatus.equals("yes")) {
                captchaCheckBox.setChecked(true);
                captchaCheckBox.setVisibility(View.GONE);
                captchaDoneIcon.setVisibility(View.VISIBLE);
                phoneNumberInput.clearFocus();
                hideKeyboard();

            }
        }catch (Exception e){}

    }

    /**
     * Rewrites the lastActivity marker on every start, not only on view creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefActivity = getActivity().getSharedPreferences("X", 0);
        SharedPreferences.Editor editor2 = prefActivity.edit();
        editor2.putString("lastActivity", "signupGoogle");
        editor2.apply();
    }
    /**
     * Sends the registration request off the main thread and, back on the main thread, maps the
     * three status codes in the JSON reply to success, a return to login, or a specific error
     * dialog.
     */
    public class RegisterTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phone;
        String password;
        String firstName;
        String lastName;
        String email;
        String googleAuth;
        String model;
        String osVersion;
        String referral;
        String imei;
        String appVersion;
        String recaptchaToken;

        /**
         * The parameters come in a different order from the fields: password comes before
         * googleAuth, and googleAuth comes before the names.
         */
        public RegisterTask(Context context,
                            String phone,
                            String password,
                            String googleAuth,
                            String firstName,
                            String lastName,
                            String email,
                            String model,
                            String osVersion,
                            String referral,
                            String imei,
                            String appVersion,
                            String recaptchaToken) {
            this.context = context;
            this.phone = phone;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.googleAuth = googleAuth;
            this.model = model;
            this.osVersion = osVersion;
            this.referral = referral;
            this.imei = imei;
            this.appVersion = appVersion;
            this.recaptchaToken=recaptchaToken;
        }

        @Override
        protected void onPreExecute() {
            loadingAnimation.setVisibility(View.VISIBLE);
        }

        /**
         * Posts the form to the API URL from AssistantActivity. The password field takes the outer
         * tempPassword, not this task's password field.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient registrationApi = new ApiClient();
            try {
                // An IOException is only printed, so serverResponse keeps its previous content and
                // onPostExecute parses that.
                serverResponse = registrationApi.sendRequest(
                        AssistantActivity.getInstance().getApiUrl(),
                        new HashMap<String, String>() {
                            {
                                put("method", "registerflash");
                                put("returnformat", "json");
                                put("fullphone", phone);
                                put("password_lanvolia", tempPassword);
                                put("googleauth", googleAuth);
                                put("firstname", firstName);
                                put("lastname", lastName);
                                put("email_lanvolia", email);
                                put("Model", model);
                                put("os", osVersion);
                                put("ref", referral);
                                put("imei", imei);
                                put("appver", appVersion);
                                put("recaptcha", recaptchaToken);
                                put("type", "android");
                                put("regver", "3");
                                put("ver", "2");
                            }
                        }
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Re-enables the sign-up button first, so every outcome below allows another attempt.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            loadingAnimation.setVisibility(View.GONE);
            signUpButton.setEnabled(true);
            if (serverResponse != null) {
                try {
                    JSONObject json = new JSONObject(serverResponse);
                    String passwordState = json.getString("password");
                    String phoneState = json.getString("phone");
                    String emailState = json.getString("email");

                    // Branches are tested in order, so the first match wins. For example,
                    // {"password":"1","phone":"1","email":"0"} shows the invalid-number dialog,
                    // and {"password":"0","phone":"2","email":"0"} shows the already-exists
                    // dialog.
                    if (passwordState.equals("0") && phoneState.equals("0") && emailState.equals("0")) { // success
                        Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();

                        // On success, stores the number, email, the constructor password,
                        // tempPassword, and a reset referral code, then sets the registered-user
                        // flag and two first-run flags in other preference files.
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", 0);
                        SharedPreferences.Editor editor4 = sharedPreferences.edit();
                        editor4.putString("mNumber", phone);
                        editor4.putString("uEmail", email);
                        editor4.putString("passwordBs46", password);
                        editor4.putString("tempWebLoginPass", tempPassword);
                        editor4.putString("referralCode", "0");
                        editor4.apply();

                        SharedPreferences prefsNoOfRegiFront = getActivity().getSharedPreferences("registerdUser", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor3 = prefsNoOfRegiFront.edit();
                        editor3.putString("checkRegi", "noReg");
                        editor3.apply();

                        SharedPreferences prefs2 = context.getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor e2 = prefs2.edit();
                        e2.putString("FIRST_TIME_REGISTER", "firstopen");
                        e2.apply();

                        SharedPreferences prefs = getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor e = prefs.edit();

                        e.putString("FIRST_CALL", "first_call_lanvolia");
                        e.apply();

                        // Chains the email status check. Its reply overwrites serverResponse, so
                        // it must run only after this reply has been parsed.
                        emailStatusTask=new EmailStatusTask(getActivity(), phone, password,email);
                        emailStatusTask.execute();



                    } else if (passwordState.equals("1") && phoneState.equals("1") && emailState.equals("1")) {
                        // When all three codes are "1", the stored captcha token and captcha
                        // status are cleared and the user is sent back to the first login screen.
                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        AssistantActivity.getInstance().hCaptchaStatus="no";
                        AssistantActivity.getInstance().showFirstLogin();
                    } else if (phoneState.equals("1")) {

                        // Each error branch shows a dialog and then resets the captcha token,
                        // checkbox, done icon and status, so the user must pass the captcha again
                        // before retrying.
                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(context,
                                "Registration Unsuccessful",
                                "Invalid mobile number. Please try again with a valid mobile number.",
                                "TRY AGAIN",
                                "#E62E34", 8);
                        successFailDialog.show();

                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        captchaCheckBox.setChecked(false);
                        captchaCheckBox.setVisibility(View.VISIBLE);
                        captchaDoneIcon.setVisibility(View.GONE);
                        AssistantActivity.getInstance().hCaptchaStatus = "no";
                    }else if (phoneState.equals("2")) {
                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(context,
                                "Registration Unsuccessful",
                                "Your phone number is already exists in the System. Please try with a different mobile number.",
                                "TRY AGAIN",
                                "#E62E34", 8);
                        successFailDialog.show();
                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        captchaCheckBox.setChecked(false);
                        captchaCheckBox.setVisibility(View.VISIBLE);
                        captchaDoneIcon.setVisibility(View.GONE);
                        AssistantActivity.getInstance().hCaptchaStatus = "no";
                    }else if(!passwordState.equals("0")){

                        // Reached only when phone is neither "1" nor "2" and the three codes are
                        // not all "0", for example password "2" with phone "0".
                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(context,
                                "Registration Unsuccessful",
                                "Password requirements are not met",
                                "TRY AGAIN",
                                "#E62E34", 8);
                        successFailDialog.show();
                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        captchaCheckBox.setChecked(false);
                        captchaCheckBox.setVisibility(View.VISIBLE);
                        captchaDoneIcon.setVisibility(View.GONE);
                        AssistantActivity.getInstance().hCaptchaStatus = "no";

                    }
                    else if(emailState.equals("1")){

                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(context,
                                "Registration Unsuccessful",
                                "Your email address is invalid.",
                                "TRY AGAIN",
                                "#E62E34", 8);
                        successFailDialog.show();
                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        captchaCheckBox.setChecked(false);
                        captchaCheckBox.setVisibility(View.VISIBLE);
                        captchaDoneIcon.setVisibility(View.GONE);
                        AssistantActivity.getInstance().hCaptchaStatus = "no";

                    } else if(emailState.equals("2")){

                        SuccessFailDialog successFailDialog = new SuccessFailDialog();
                        successFailDialog.create(context,
                                "Registration Unsuccessful",
                                "Email already exists in the System.",
                                "TRY AGAIN",
                                "#E62E34", 8);
                        successFailDialog.show();
                        context.getSharedPreferences("PREFS_RE_CAPTCHA_TOKEN", 0).edit().clear().apply();
                        captchaCheckBox.setChecked(false);
                        captchaCheckBox.setVisibility(View.VISIBLE);
                        captchaDoneIcon.setVisibility(View.GONE);
                        AssistantActivity.getInstance().hCaptchaStatus = "no";

                    }
                    loadingAnimation.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // A reply without the password, phone or email keys is parsed again to look
                    // for a blocked flag. A dialog is shown only when blocked is "1" and
                    // LinphoneActivity is instantiated.
                    try {
                        JSONObject js = new JSONObject(serverResponse);
                        String ipBlock = js.getString("blocked");
                        if (ipBlock.equals("1") && LinphoneActivity.isInstantiated()) {
                            BlockedIpDialog open = new BlockedIpDialog();
                            open.create(getActivity(), "checkloginweb");
                            open.show();
                        }
                    } catch (Exception e2) {

                        // Reached when the reply has no blocked key either or is not JSON at all,
                        // for example the initial "" left by a failed request.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }

                } catch (NullPointerException n) {

                }
                loadingAnimation.setVisibility(View.GONE);

            } else {
                // A null reply from sendRequest is treated as no network and shows the unreachable
                // dialog.
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "checkloginweb");
                networkUnreachableDialog.show();
            }
            loadingAnimation.setVisibility(View.GONE);

        }

    }
    /**
     * Called after a successful registration to ask the API for the account's email status. It
     * opens the verification screen only on one code pair.
     */
    public class EmailStatusTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String password;
        String username;
        String email;

        /**
         * The caller passes the phone number as username. password is kept, but the request does
         * not send it.
         */
        public EmailStatusTask(Context context, String username,String password, String email) {
            this.context = context;
            this.password = password;
            this.username = username;
           this.email=email;
        }

        @Override
        protected void onPreExecute() {
            loadingAnimation.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient emailStatusApi = new ApiClient();
            try {
                // Sends only the method, format, username and email. An IOException leaves
                // serverResponse holding the registration reply.
                serverResponse = emailStatusApi.sendRequest(
                        AssistantActivity.getInstance().getApiUrl(),
                        new HashMap<String, String>() {{
                            put("method", "emailstatus");
                            put("returnformat", "json");
                            put("username", username);
                            put("email", email);
                        }}
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingAnimation.setVisibility(View.GONE);
            if (serverResponse != null) {
                try {
                    JSONObject json = new JSONObject(serverResponse);
                    String result = json.getString("Result");
                    String account = json.getString("account");

                    // Only account "1" with Result "0" proceeds: it marks the password as not
                    // verified, sets gEmail to "default" and opens verification. Account "1" with
                    // Result "1" and every other pair only show a toast.
                    if (account.equals("1") && result.equals("0")) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", 0);
                        SharedPreferences.Editor editor5 = sharedPreferences.edit();
                        editor5.putString("uPassword", "NumNotVerified");
                        editor5.putString("gEmail","default");
                        editor5.apply();
                        AssistantActivity.getInstance().displayVerification();
                    } else if (account.equals("1") && result.equals("1")) {
                        Toast.makeText(context, "Invalid 1 1", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Invalid account", Toast.LENGTH_SHORT).show();
                    }
                    loadingAnimation.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // The same fallback as RegisterTask: a reply missing either key is checked for
                    // a blocked flag, and otherwise a toast is shown.
                    try {
                        JSONObject js = new JSONObject(serverResponse);
                        String ipBlock = js.getString("blocked");
                        if (ipBlock.equals("1") && LinphoneActivity.isInstantiated()) {
                            BlockedIpDialog open = new BlockedIpDialog();
                            open.create(getActivity(), "checkloginweb");
                            open.show();
                        }
                    } catch (Exception e2) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }

                } catch (NullPointerException n) {

                }
                loadingAnimation.setVisibility(View.GONE);

            } else {
                // A null reply shows the same network-unreachable dialog used by RegisterTask.
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "checkloginweb");
                networkUnreachableDialog.show();
            }
            loadingAnimation.setVisibility(View.GONE);

        }

    }

}
