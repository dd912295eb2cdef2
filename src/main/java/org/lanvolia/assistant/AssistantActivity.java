package org.lanvolia.assistant;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.DialPlan;
import org.linphone.core.Factory;
import org.linphone.core.TransportType;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.settings_new.AccountConfigurator;
import org.lanvolia.signin_signup.RegCompletedFragment;
import org.lanvolia.signin_signup.rates_login.All_Rate_Firebase;

import app.login.GoogleAuthFragment;
import app.styles.CountryAdapter;
import app.styles.CountryItem;
import app.login.OtpEmailFragment;
import app.otp.EnterCodeFragment;
import app.otp.IncomingCallOtpFragment;
import app.otp.SmsVerificationFragment;
import app.signup.AccountDetailsFragment;
import app.signup.SignInFragment;
import app.signup.SignupFragment;
import app.welcome.WelcomeFragment;

/**
 * Onboarding host for a user without an account: it shows one onboarding screen at a time, from
 * the welcome slides through sign-in or sign-up and the code screens to the completed
 * registration, which saves the SIP account and opens the main screen.
 */
public class AssistantActivity extends AppCompatActivity {
    private static final int GOOGLE_AUTH = 2097;
    private static final int GOOGLE_SIGN_IN = 2098;

    private static AssistantActivity instance;

    /** "yes" once the sign-up captcha was passed. */
    public String hCaptchaStatus = "no";
    /** The country picked in the country list. */
    public DialPlan selectedCountry;
    private CountryListAdapter countryListAdapter;

    public static AssistantActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.assistant);
        if (savedInstanceState == null) {
            show(new WelcomeFragment(), false);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        if (isFinishing()) {
            return;
        }
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        try {
            // The screen comes at once, before its caller's next step, as the code screens expect.
            getFragmentManager().executePendingTransactions();
        } catch (IllegalStateException recursiveEntry) {
            // The resume router calls this from a fragment's onCreateView: it comes on the next pass.
        }
    }

    private Fragment current() {
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The backend's host, which the country lookup stored. */
    public String getApiUrl() {
        return getSharedPreferences("SaveUserDetails", MODE_PRIVATE).getString("apiDomainName", "");
    }

    public static String formatRate(double rate) {
        return LinphoneActivity.formatRate(rate);
    }

    public void showFirstLogin() {
        show(new SignInFragment(), false);
    }

    /** The registration form for a Google account; verificationType 0 asks for the number first. */
    public void showGoogleSignup(String reCaptchaValue, int verificationType) {
        SignupFragment fragment = new SignupFragment();
        Bundle args = new Bundle();
        args.putString("reCaptchaValue", reCaptchaValue);
        args.putInt("verificationType", verificationType);
        fragment.setArguments(args);
        show(fragment, false);
    }

    public void displaySignUp() {
        showFirstLogin();
    }

    public void showGoogleAuth() {
        show(new GoogleAuthFragment(), false);
    }

    public void showAccountDetails() {
        show(new AccountDetailsFragment(), false);
    }

    /** The sign-up code screen. */
    public void showEnterCode() {
        show(new EnterCodeFragment(), false);
    }

    /** The sign-in code screen. */
    public void displaySmsOtpLogin() {
        show(new SmsVerificationFragment(), false);
    }

    /** Verification by a missed call from a number whose last digits are the code. */
    public void showIncomingCall() {
        show(new IncomingCallOtpFragment(), false);
    }

    public void showEmailOtp() {
        show(new OtpEmailFragment(), false);
    }

    /** A Google registration still needs its e-mail code. */
    public void displayVerification() {
        showEmailOtp();
    }

    /** The credentials are saved: the registration finishes on its last screen. */
    public void showRegistrationComplete() {
        show(new RegCompletedFragment(), false);
    }

    public void showChangeNumber() {
        showFirstLogin();
    }

    public void showCallRates() {
        show(new All_Rate_Firebase(), true);
    }

    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        } else if (!(current() instanceof WelcomeFragment) && !(current() instanceof SignInFragment)) {
            showFirstLogin();
        } else {
            super.onBackPressed();
        }
    }

    /** Saves the registered SIP account, secured with TLS and without STUN. */
    public void saveAccount(String username, String userId, String password, String displayName, String prefix,
                            String domain, String proxy, TransportType transport) {
        AccountConfigurator configurator = new AccountConfigurator();
        configurator.setContext(this);
        configurator.configureAccount(username, userId, password, displayName, prefix, domain, proxy, transport, "0");
    }

    /** The countries to list first on the rate screen: the user's own. */
    public ArrayList<String> getDefaultCountries(List<String> known) {
        ArrayList<String> countries = known != null ? new ArrayList<>(known) : new ArrayList<>();
        String own = getSharedPreferences("get_contry_name", MODE_PRIVATE).getString("country", "");
        if (!own.isEmpty() && !countries.contains(own)) {
            countries.add(0, own);
        }
        return countries;
    }

    public CountryListAdapter getCountryListAdapter() {
        if (countryListAdapter == null) {
            countryListAdapter = new CountryListAdapter(Factory.instance().getDialPlans());
        }
        return countryListAdapter;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN || requestCode == GOOGLE_AUTH) {
            GoogleSignInAccount account = null;
            try {
                account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            } catch (ApiException | RuntimeException e) {
                // The user backed out, or Google sign-in is not there: the screens say to try another way.
            }
            Fragment fragment = current();
            boolean ok = account != null;
            if (requestCode == GOOGLE_SIGN_IN && fragment instanceof SignInFragment) {
                ((SignInFragment) fragment).showOtpDialog(ok, ok ? account.getEmail() : null,
                        ok ? account.getDisplayName() : null, ok ? account.getIdToken() : null);
            } else if (fragment instanceof GoogleAuthFragment) {
                // It hands them on to GoogleAuthLogin, whose form takes the e-mail, name and token.
                ((GoogleAuthFragment) fragment).startGoogleAuth(ok, ok ? account.getEmail() : null,
                        ok ? account.getDisplayName() : null, ok ? account.getIdToken() : null);
            }
            return;
        }
        Fragment fragment = current();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = current();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The country list of the dial plans, as the country drawer shows it; each row's tag is its
     * dial plan.
     */
    public class CountryListAdapter extends CountryAdapter {
        private final java.util.Map<String, DialPlan> byIso = new java.util.HashMap<>();

        CountryListAdapter(DialPlan[] dialPlans) {
            super(AssistantActivity.this, items(dialPlans));
            for (DialPlan country : dialPlans) {
                byIso.put(country.getIsoCountryCode(), country);
            }
        }

        /** Rows are inflated from the activity, whichever screen shows the list. */
        public void setInflater(LayoutInflater inflater) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            row.setTag(byIso.get(((CountryItem) getItem(position)).getValue().split(",")[1]));
            return row;
        }
    }

    private static ArrayList<CountryItem> items(DialPlan[] dialPlans) {
        ArrayList<CountryItem> items = new ArrayList<>();
        for (DialPlan country : dialPlans) {
            items.add(new CountryItem(country.getCountry() + "," + country.getIsoCountryCode() + ",+"
                    + country.getCountryCallingCode()));
        }
        return items;
    }
}
