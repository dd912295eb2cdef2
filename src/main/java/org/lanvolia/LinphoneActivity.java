package org.lanvolia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.assistant.RemoteProvisioningLoginActivity;
import org.lanvolia.call.CallActivity;
import org.lanvolia.call.CallOutgoingActivity;
import org.lanvolia.fb_support_chat.realtime.SupportChatFragment;
import org.lanvolia.fb_support_chat.realtime.TicketListFragment;
import org.lanvolia.fragments.StatusFragment;
import org.lanvolia.payments_lanvolia.AddCardFragment;
import org.lanvolia.payments_lanvolia.CouponFragment;
import org.lanvolia.payments_lanvolia.CreditCardPaymentFragment;
import org.lanvolia.payments_lanvolia.PaymentFragment;
import org.lanvolia.payments_lanvolia.PaymentProcessor;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.payments_lanvolia.ThreeDsWebViewFragment;
import org.lanvolia.payments_lanvolia.TransferCreditFragment;
import org.lanvolia.payments_lanvolia.VoucherFragment;
import org.lanvolia.payments_lanvolia.crypto.CryptoPendingFragment;
import org.lanvolia.profile_update.ProfileUpdateFragment;
import org.lanvolia.rates_lanvolia_fb.Country_Rate_Firebase;
import org.lanvolia.settings_new.AudioTuningFragment;
import org.lanvolia.settings_new.ChangePhoneEnterFragment;
import org.lanvolia.settings_new.MoreOptionFragment;
import org.lanvolia.settings_new.SettingsFragment;
import org.lanvolia.settings_new.ShareLanvoliaFragment;
import org.lanvolia.settings_new.add_cli.ConfirmCliNumberFragment;

import app.account.DialerFragment;
import app.account.FragmentType;
import app.calllog.CallDetailFragment;
import app.calllog.CallHistoryFragment;
import app.messaging.SmsSender;
import app.otp2.IncomingCallOtpFragment;
import app.otp2.OtpVerifyFragment;
import app.otp2.PhoneVerificationFragment;
import tracking.AdjustEventTracker;
import ui.BalanceLowDialog;
import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;
import ui.PermissionDialog;
import ui.PermissionEnableDialog;
import session.UserSession;

/**
 * The main screen: the status bar on top, one screen in the middle, and the tab bar (dialer,
 * history, support chat, settings) at the bottom. A user with no SIP account is handed to the
 * onboarding assistant. Screens opened from a tab go on the back stack and hide the tab bar;
 * Back returns through them to the tab.
 */
public class LinphoneActivity extends AppCompatActivity implements View.OnClickListener {
    /** The request code behind which each screen's permission request waits for its rationale. */
    public static final int PERMISSION_TRAMPOLINE = 156;
    private static final int PERMISSION_AUDIO = 201;
    private static final int PERMISSION_CONTACTS = 202;
    private static final int PERMISSION_PHONE = 203;
    private static final int PERMISSION_BLUETOOTH = 204;
    private static final int PAYPAL_PAYMENT = 1;

    private static LinphoneActivity instance;

    public static boolean isNetworkDialogShowing;
    public static boolean blockedIpDialogShown;
    /** Which permission the next trampoline request stands for: 1 microphone, 2 contacts, 3 phone. */
    public static int pendingPermissionRequest;
    /** 1 while the dialer walks the user through the permissions one after the other. */
    public static int permissionMode;
    /**
     * 0 once the account has an offer (offersStatus) or a voucher's discount or credit
     * (voucherStatus, creditRefreshState): the settings then list My offers. Each start sets them
     * to 1 until the status bar's offer check says otherwise.
     */
    public static int offersStatus;
    public static int voucherStatus;
    public static int creditRefreshState;
    public static int cliStatus;
    public static int referralStatus;
    public static int restrictedMode;
    public static int phoneChangeState;
    public static boolean initStarted;
    public static boolean fetchingSettings;
    public static boolean disconnected;
    public static CountDownTimer countDownTimer;
    /**
     * The common countries, whose cheapest rates the dialer's rate banner and the talk-to-your-loved
     * dialog show: the countries of the rate database's minimum rates, then those looked up after.
     */
    public static ArrayList<String> countryIsoList = new ArrayList<>();
    /** ISO codes of the user's contacts, one per number. */
    public static ArrayList<String> contactCountryCodes = new ArrayList<>();
    /** The countries the user's contacts are in, most contacts first. */
    public static ArrayList<String> mostUsedIsoCodes;
    private static boolean chatListRequested;
    /** The support team's status that the ticket list shows next, when a chat knew it. */
    private String supportOnlineStatus = "";

    /** 5 while the shown number must be read again from the preferences. */
    public int accountState;
    /** 1 while a re-registration is running, so a failure reads "Connecting" rather than an error. */
    public int connectingFlag;
    /** The support chat's state from the backend: 0 shown, 1 hidden, 2 shown as busy. */
    public int supportStatus;
    public String interceptedNumber;
    public int accountSetupMode;

    private StatusFragment statusFragment;
    private FragmentType currentFragment;
    private View statusBar;
    private View tabBar;
    private final Handler handler = new Handler();
    private final CoreListenerStub callListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            if (state == Call.State.OutgoingInit) {
                startActivity(new Intent(LinphoneActivity.this, CallOutgoingActivity.class));
            } else if ((state == Call.State.End || state == Call.State.Error) && currentFragment == FragmentType.HISTORY_LIST
                    && getFragmentManager().getBackStackEntryCount() == 0) {
                changeCurrentFragment(FragmentType.HISTORY_LIST);
            }
        }
    };

    public static LinphoneActivity instance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /** True once, after the support chat list was asked for from outside the main screen. */
    public static boolean isChatListRequested() {
        boolean requested = chatListRequested;
        chatListRequested = false;
        return requested;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core core = CoreHolder.getCore();
        if (UserSession.getInstance().isProvisioningLoginViewEnabled()) {
            startActivity(new Intent(this, RemoteProvisioningLoginActivity.class));
        }
        if (core == null || core.getProxyConfigList().length == 0) {
            startActivity(new Intent(this, AssistantActivity.class));
            finish();
            return;
        }
        instance = this;
        // A number that is not verified yet may not prove caller IDs of its own.
        restrictedMode = getSharedPreferences("SaveUserDetails", MODE_PRIVATE).getString("uPassword", "N/A")
                .equals("NumNotVerified") ? 1 : 0;
        phoneChangeState = 0;
        offersStatus = voucherStatus = creditRefreshState = 1;
        setContentView(R.layout.main);
        statusBar = findViewById(R.id.status);
        tabBar = findViewById(R.id.footer);
        for (int id : new int[] {R.id.dialer, R.id.history, R.id.chat, R.id.settings}) {
            findViewById(id).setOnClickListener(this);
        }
        getFragmentManager().beginTransaction().replace(R.id.status, new StatusFragment()).commit();
        loadCommonCountries();
        if (getIntent().getStringExtra("goToFbChat") != null) {
            changeCurrentFragment(FragmentType.CHAT_LIST);
        } else {
            changeCurrentFragment(FragmentType.DIALER);
        }
    }

    /** A support push brings the running main screen to the front with the chat list. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getStringExtra("goToFbChat") != null) {
            changeCurrentFragment(FragmentType.CHAT_LIST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (statusFragment != null) {
            // The call screen's status bar took StatusFragment.instance and cleared it on leaving.
            StatusFragment.instance = statusFragment;
        }
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.addListener(callListener);
        }
    }

    @Override
    protected void onPause() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.removeListener(callListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialer) {
            changeCurrentFragment(FragmentType.DIALER);
        } else if (id == R.id.history) {
            changeCurrentFragment(FragmentType.HISTORY_LIST);
        } else if (id == R.id.chat) {
            changeCurrentFragment(FragmentType.CHAT_LIST);
        } else if (id == R.id.settings) {
            changeCurrentFragment(FragmentType.NEW_SETTINGS);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void setStatusFragment(StatusFragment fragment) {
        statusFragment = fragment;
    }

    // ---- Backend addresses ----

    /** The backend's host, which the init reply and the country lookup store in the preferences. */
    public String getApiUrl() {
        return getSharedPreferences("SaveUserDetails", MODE_PRIVATE).getString("apiDomainName", "");
    }

    /** The host of the support backend, which is the same host. */
    public String getSupportApiUrl() {
        return getApiUrl();
    }

    /** The address that a 3-D Secure page lands on when it is done: the page's own address. */
    public String getResultUrl(String url) {
        return url;
    }

    // ---- Notices ----

    public void showBlockedIpDialog(String tag) {
        if (!blockedIpDialogShown && !isFinishing()) {
            BlockedIpDialog dialog = new BlockedIpDialog();
            dialog.create(this, tag);
            dialog.show();
        }
    }

    public void showNetworkUnreachableDialog(String tag) {
        if (!isNetworkDialogShowing && !isFinishing()) {
            NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
            dialog.create(this, tag);
            dialog.show();
        }
    }

    /** A yes/no dialog with the question; the caller wires its two buttons. */
    public Dialog createConfirmDialog(String question) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(question);
        dialog.findViewById(R.id.dialog_ok_button).setVisibility(View.GONE);
        dialog.findViewById(R.id.dialog_zrtp_layout).setVisibility(View.GONE);
        return dialog;
    }

    public void showLowBalanceDialog() {
        BalanceLowDialog dialog = new BalanceLowDialog();
        dialog.create(this, getSharedPreferences("BalanceAmount", MODE_PRIVATE).getString("saveAmount", "0.00"), true);
        dialog.show();
    }

    // ---- Screens ----

    public FragmentType getCurrentFragment() {
        return currentFragment;
    }

    /** Shows the screen of a tab, with the tab bar, and forgets the screens opened from the last tab. */
    public void changeCurrentFragment(FragmentType type) {
        Fragment fragment;
        switch (type) {
            case HISTORY_LIST:
                fragment = new CallHistoryFragment();
                break;
            case CHAT_LIST:
                fragment = new TicketListFragment();
                fragment.setArguments(bundle("onlineStatusChat", supportOnlineStatus));
                supportOnlineStatus = "";
                break;
            case NEW_SETTINGS:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new DialerFragment();
        }
        clearBackStack();
        currentFragment = type;
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        selectMenu(type);
        updateNavigationState();
    }

    /** Opens a screen over the current one; Back returns to it. */
    public void showOnTop(Fragment fragment) {
        if (isFinishing()) {
            return;
        }
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
                .commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        updateNavigationState();
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    /** Highlights the tab of the screen. */
    public void selectMenu(FragmentType type) {
        int[][] tabs = {{R.id.dialer, FragmentType.DIALER.ordinal()}, {R.id.history, FragmentType.HISTORY_LIST.ordinal()},
                {R.id.chat, FragmentType.CHAT_LIST.ordinal()}, {R.id.settings, FragmentType.NEW_SETTINGS.ordinal()}};
        for (int[] tab : tabs) {
            findViewById(tab[0]).setSelected(tab[1] == type.ordinal());
        }
    }

    /** Back: the previous screen of the tab, else the dialer, else the phone's home screen. */
    public void goBack() {
        FragmentManager fragments = getFragmentManager();
        if (fragments.getBackStackEntryCount() > 0) {
            fragments.popBackStackImmediate();
            updateNavigationState();
        } else if (currentFragment != FragmentType.DIALER) {
            changeCurrentFragment(FragmentType.DIALER);
        } else {
            moveTaskToBack(true);
        }
    }

    public void clearBackStack() {
        FragmentManager fragments = getFragmentManager();
        if (fragments.getBackStackEntryCount() > 0) {
            fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Shows the status bar, and the tab bar on a tab's own screen; a screen opened over it hides
     * the tab bar when the settings say so.
     */
    public void updateNavigationState() {
        statusBar.setVisibility(View.VISIBLE);
        boolean secondLevel = getFragmentManager().getBackStackEntryCount() > 0;
        hideTabBar(secondLevel && getResources().getBoolean(R.bool.hide_bottom_bar_on_second_level_views));
    }

    public void hideTabBar(boolean hide) {
        tabBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void hideTabBar() {
        hideTabBar(true);
    }

    public void showTabBar() {
        hideTabBar(false);
    }

    public void hideTopBar() {
        statusBar.setVisibility(View.GONE);
    }

    public void displayDialer() {
        changeCurrentFragment(FragmentType.DIALER);
    }

    public void displaySettings() {
        changeCurrentFragment(FragmentType.NEW_SETTINGS);
    }

    public void displayChats() {
        changeCurrentFragment(FragmentType.CHAT_LIST);
    }

    /** The support ticket list, with the support team's status text. */
    public void displaySupportTickets(String onlineStatus) {
        chatListRequested = true;
        TicketListFragment fragment = new TicketListFragment();
        fragment.setArguments(bundle("onlineStatusChat", onlineStatus));
        showOnTop(fragment);
    }

    /** One support ticket's chat; "lanvolia_new_chat" opens a new ticket with the subject. */
    public void displaySupportChat(String ticketId, String onlineStatus, String subject, String status) {
        SupportChatFragment fragment = new SupportChatFragment();
        fragment.setArguments(bundle("chatFireTicketID", ticketId.replaceFirst("^(RealFb_|FromFS_)", ""),
                "onlineStatusTic", onlineStatus, "chatSubjectFb", subject, "tickStatus", status));
        showOnTop(fragment);
    }

    /** Leaves a ticket's chat for the ticket list, which shows the support team's status that the chat knew. */
    public void backFromSupportChat(String onlineStatus) {
        supportOnlineStatus = onlineStatus;
        changeCurrentFragment(FragmentType.CHAT_LIST);
    }

    public void displayHistoryDetail(String sipUri, CallLog log) {
        CallDetailFragment fragment = new CallDetailFragment();
        String user = log.getDir() == Call.Dir.Outgoing ? log.getToAddress().getUsername() : log.getFromAddress().getUsername();
        fragment.setArguments(bundle("SipUri", sipUri, "userNameOrNum", user));
        showOnTop(fragment);
    }

    public void displayMissedCalls(int missedCalls) {
        TextView badge = findViewById(R.id.missed_calls);
        badge.setText(String.valueOf(missedCalls));
        badge.setVisibility(missedCalls > 0 ? View.VISIBLE : View.GONE);
    }

    /** The call history tab with nothing in it: the history screen shows its own empty state. */
    public void displayEmptyFragment() {
        changeCurrentFragment(FragmentType.HISTORY_LIST);
    }

    /** Call recordings are kept by the phone's own call recorder, in the audio files. */
    public void displayRecordings() {
        startActivity(new Intent(Intent.ACTION_VIEW, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
    }

    public void displayCallRates() {
        showOnTop(new Country_Rate_Firebase());
    }

    public void displayInviteFriends() {
        showOnTop(new ShareLanvoliaFragment());
    }

    public void displayTransfer(String number) {
        showOnTop(new TransferCreditFragment(number));
    }

    public void displayProfile() {
        showOnTop(new ProfileUpdateFragment());
    }

    public void displayAudioTuning() {
        showOnTop(new AudioTuningFragment());
    }

    public void displayChangePhoneNumber() {
        showOnTop(new ChangePhoneEnterFragment());
    }

    /** Troubleshooting is the audio tuning screen: echo reset and calibration. */
    public void displayTroubleshooting() {
        displayAudioTuning();
    }

    public void displayAdvancedSettings() {
        showOnTop(new MoreOptionFragment());
    }

    /**
     * The number page for the new number that the change-number screen stored (mNumber_temp): it
     * changes the account's number and then verifies it by code. The more-options screen hides its
     * change row until that is done.
     */
    public void displaySmsVerification() {
        phoneChangeState = 1;
        openSignInPage(true, "numberPage");
        SharedPreferences prefs = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        String newNumber = prefs.getString("mNumber_temp", "");
        String countryCode = prefs.getString("conNum", "");
        EditText number = findViewById(R.id.phoneNumEdittext);
        if (number != null && newNumber.startsWith(countryCode)) {
            number.setText(newNumber.substring(countryCode.length()));
        }
    }

    /** The number verification flow, at the page given, or at its first page for any other value ("no"). */
    public void displayNumberVerification(boolean fromSettings, String page) {
        openSignInPage(fromSettings, page);
    }

    /**
     * A page of the in-app number verification: "numberPage", "otpPage" or "verifyDone". Opened
     * from settings it goes over the screen there; a page of the flow takes the place of the page
     * before it, so Back leaves the flow.
     */
    public void openSignInPage(boolean fromSettings, String page) {
        if (!fromSettings) {
            getFragmentManager().popBackStackImmediate();
        }
        switch (page) {
            case "otpPage":
                showOnTop(new OtpVerifyFragment());
                break;
            case "verifyDone":
                startActivity(new Intent(this, org.lanvolia.verfication_phone.PhoneVerifyDoneActivity.class));
                break;
            default:
                showOnTop(new PhoneVerificationFragment());
        }
    }

    public void openCallVerification() {
        showOnTop(new IncomingCallOtpFragment());
    }

    /** The code screen of a new caller ID; sendSms 0 asks the backend to send the code first. */
    public void showCliVerification(int sendSms) {
        ConfirmCliNumberFragment fragment = new ConfirmCliNumberFragment();
        Bundle args = new Bundle();
        args.putInt("SendSms", sendSms);
        fragment.setArguments(args);
        showOnTop(fragment);
    }

    // ---- Payments ----

    public void openPaymentPage() {
        showOnTop(new PaymentFragment());
    }

    public void openVoucherPage() {
        showOnTop(new VoucherFragment());
    }

    public void openPendingCryptoPayment() {
        showOnTop(new CryptoPendingFragment());
    }

    /** The stored cards, to pay with one of them. */
    public void displaySavedCards() {
        showOnTop(new CreditCardPaymentFragment());
    }

    /** A new card's form, for the amount and save option that the payment screen stored. */
    public void displayCardPayment() {
        showOnTop(new AddCardFragment());
    }

    public void showAddCardFragment() {
        displayCardPayment();
    }

    public void displayRechargeCoupon() {
        showOnTop(new CouponFragment());
    }

    /** The 3-D Secure page of a card payment: a URL to load ("yes") or the page itself ("no"). */
    public void showPaymentResult(String page, String loadAsUrl, String amount) {
        new ThreeDsWebViewFragment(page, loadAsUrl, amount).show(getSupportFragmentManager(), "threeDs");
    }

    /** Opens PayPal's payment page for the amount in US dollars; its result comes back to the payment screen. */
    public void startPaypalPayment(String amount) {
        startService(new Intent(this, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaymentFragment.payPalConfig));
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD", "Lanvolia credit", PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaymentFragment.payPalConfig);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, PAYPAL_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment current = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (current != null) {
            current.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The user left a purchase that was started, which may still go through: its follow-up runs. */
    public void onPaymentExit(String amount) {
        logPaymentAttempt(amount);
        reportTopup(amount);
    }

    public void onExternalPaymentOpened() {
        getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE).edit().putString("setToUpdate", "updateNow").apply();
    }

    /** After a payment: its events, its check and attribution, and the new balance. */
    public void reportTopup(String amount) {
        new PaymentProcessor(this, UserSession.getInstance().getAccountUsername(0), amount);
    }

    public void logPurchaseRevenue(double amount) {
        Bundle params = new Bundle();
        params.putDouble("value", amount);
        params.putString("currency", "USD");
        FirebaseAnalytics.getInstance(this).logEvent("purchase", params);
    }

    public void logPaymentAttempt(String amount) {
        FirebaseAnalytics.getInstance(this).logEvent("payment_attempt_lanvolia", bundle("amount", amount));
    }

    public void trackAdjustEvent(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public void trackPaymentAttribution(String eventName, double amount) {
        AdjustEventTracker tracker = AdjustEventTracker.getInstance(this);
        tracker.logEvent(eventName);
        tracker.flush();
        logPurchaseRevenue(amount);
    }

    public void refreshBalance() {
        if (StatusFragment.instance != null) {
            StatusFragment.instance.refreshBalance();
        }
    }

    /** Shows a balance that a payment reply carried, until the next balance fetch. */
    public void updateBalance(String balance) {
        if (StatusFragment.instance != null && StatusFragment.instance.balanceText != null) {
            StatusFragment.instance.balanceText.setText("USD " + formatAmount(Double.parseDouble(balance)));
        }
    }

    // ---- Calls ----

    /** Places a call to the number from the dialer, which shows it with its rate. */
    public void callAddress(String number, String displayName) {
        DialerFragment dialer = new DialerFragment();
        dialer.setArguments(bundle("SipUri", number, "DisplayName", displayName));
        clearBackStack();
        currentFragment = FragmentType.DIALER;
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, dialer).commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
        selectMenu(FragmentType.DIALER);
        updateNavigationState();
        dialer.startCall(number);
    }

    public void showInCallScreen() {
        startActivity(new Intent(this, CallActivity.class));
    }

    public void goBackToCall() {
        showInCallScreen();
    }

    /** The dialer transfers the current call rather than placing a new one while a call is up. */
    public boolean isCallTransfer() {
        Core core = CoreHolder.getCore();
        return core != null && core.getCallsNb() > 0;
    }

    /** After a call screen closes, the call history tab shows the new log once the delay passed. */
    public void scheduleCallCleanup(int delayMillis) {
        handler.postDelayed(() -> {
            if (currentFragment == FragmentType.HISTORY_LIST) {
                changeCurrentFragment(FragmentType.HISTORY_LIST);
            }
        }, delayMillis);
    }

    public void addContact(String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startActivity(intent);
    }

    /** A text message to a number, which the user writes and the backend sends from the account of the from address. */
    public void startChat(String from, String to, String message) {
        EditText text = new EditText(this);
        text.setText(message);
        new AlertDialog.Builder(this).setTitle(to.replaceFirst("^sip:", "").replaceFirst("@.*$", "")).setView(text)
                .setPositiveButton("Send", (dialog, which) -> {
                    String username = from.replaceFirst("^sip:", "").replaceFirst("@.*$", "");
                    String password = getSharedPreferences("SaveUserDetails", MODE_PRIVATE).getString("uPassword", "N/A");
                    String body = text.getText().toString();
                    new Thread(() -> new SmsSender().sendSms(getApiUrl(), this, username, password, to, body)).start();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** The phone's contact that has this number, or a new contact with it when none has. */
    public void showContact(String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = getContentResolver().query(lookup,
                new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(
                        cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY)))));
                return;
            }
        }
        addContact(number);
    }

    public void displayContacts() {
        startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
    }

    /** The dialer's banner step is done; the call-now hint follows on the dialer. */
    public void continueOnboarding() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (current instanceof DialerFragment) {
            ((DialerFragment) current).showCallTapTarget();
        }
    }

    /** The A/B test's second layout: the add-credit hint on the status bar. */
    public void applyAbTestUi() {
        if (statusFragment != null) {
            statusFragment.showCreditTutorial();
        }
    }

    // ---- Permissions ----

    public int checkRecordAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }

    public int checkPhoneStatePermission() {
        return checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public void requestRecordAudioPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_AUDIO);
    }

    public void requestPhoneStatePermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, PERMISSION_PHONE);
    }

    public void requestBluetoothPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_BLUETOOTH);
    }

    /** The user agreed to share the contacts: ask for the permission, then sync them. */
    public void handleContactsUploadChoice() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, PERMISSION_CONTACTS);
    }

    /** A call screen asked for the microphone: the user is told where to allow it for good. */
    public void afterRecordAudioPermissionRequest() {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)
                && checkRecordAudioPermission() != PackageManager.PERMISSION_GRANTED) {
            PermissionEnableDialog dialog = new PermissionEnableDialog();
            dialog.create(this);
            dialog.setTexts("Microphone access", "Settings > Apps > Lanvolia > Permissions", "Allow the microphone to make calls");
            dialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_TRAMPOLINE) {
            String[] types = {null, "audio", "contacts", "phone"};
            if (pendingPermissionRequest >= 1 && pendingPermissionRequest <= 3) {
                PermissionDialog dialog = new PermissionDialog();
                dialog.create(this, types[pendingPermissionRequest]);
                dialog.show();
            }
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_CONTACTS && granted && statusFragment != null) {
            statusFragment.syncPhoneContacts();
        }
        if (permissionMode == 1 && granted) {
            // The dialer's walk goes on with the next permission that is still missing.
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionRequest = 2;
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.INTERNET}, PERMISSION_TRAMPOLINE);
            } else if (checkPhoneStatePermission() != PackageManager.PERMISSION_GRANTED) {
                pendingPermissionRequest = 3;
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.INTERNET}, PERMISSION_TRAMPOLINE);
            }
        }
    }

    // ---- Preferences ----

    public void savePreference(String file, String key, String value) {
        getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getPreference(String file, String key) {
        return getSharedPreferences(file, MODE_PRIVATE).getString(key, "N/A");
    }

    public boolean getBooleanPreference(String file, String key) {
        return getSharedPreferences(file, MODE_PRIVATE).getBoolean(key, false);
    }

    public void saveBooleanPreference(String file, String key, boolean value) {
        getSharedPreferences(file, MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    // ---- Formatting ----

    /** A call rate per minute, with up to four decimals: 0.0512 gives "0.0512", 0.05 gives "0.05". */
    public static String formatRate(double rate) {
        DecimalFormat format = new DecimalFormat("0.00##", java.text.DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        return format.format(rate);
    }

    /** An amount of money with two decimals: 5 gives "5.00". */
    public static String formatAmount(double amount) {
        return String.format(Locale.ENGLISH, "%.2f", amount);
    }

    // ---- Countries ----

    /** The countries of the given ISO codes, most frequent first, each once. */
    public ArrayList<String> buildCountryList(List<String> isoCodes) {
        ArrayList<String> countries = new ArrayList<>();
        for (String iso : isoCodes) {
            if (!countries.contains(iso)) {
                countries.add(iso);
            }
        }
        countries.sort((a, b) -> Integer.compare(java.util.Collections.frequency(isoCodes, b),
                java.util.Collections.frequency(isoCodes, a)));
        return countries;
    }

    private void loadCommonCountries() {
        FirebaseDatabase.getInstance("https://pricing-store.example").getReference().child("full_rate_db/minimum_rate")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot country : snapshot.getChildren()) {
                            String iso = String.valueOf(country.child("iso").getValue());
                            if (!countryIsoList.contains(iso) && countryIsoList.size() < 4) {
                                countryIsoList.add(iso);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
    }

    /** The countries to list first on the rate screens: the contacts' countries, built when missing. */
    public ArrayList<String> loadMostUsedIsoCodes(List<String> known) {
        return known != null ? new ArrayList<>(known) : buildCountryList(contactCountryCodes);
    }

    public ArrayList<String> getPinnedCountries(List<String> known) {
        return loadMostUsedIsoCodes(known);
    }

    // ---- Start-up steps, account and notifications ----

    /** The server popup is done; the offer step of the start-up goes on from the status bar. */
    public void onPopupFinished() {
        getSharedPreferences("NextPopupDateAndTime", MODE_PRIVATE).edit().putString("runNowPopUp", "no").apply();
    }

    /** New SIP settings were applied: register again with them. */
    public void onProvisioningFinished() {
        fetchingSettings = false;
        if (CoreHolder.getInstance() != null) {
            CoreHolder.getInstance().refreshRegisters();
        }
    }

    /** The hidden password on the about screen was typed: the advanced settings open. */
    public void onSettingsPasswordEntered() {
        displayAdvancedSettings();
    }

    /** The keyboard covers the bottom of the screen: the tab bar makes room. */
    public void onSoftKeyboardShown() {
        hideTabBar(true);
    }

    /** The backend no longer knows this account: its data goes, and the user signs in again. */
    public void clearAccountData() {
        getSharedPreferences("X", MODE_PRIVATE).edit().putString("lastActivity", "N/A").apply();
        getSharedPreferences("Check_Regi2", MODE_PRIVATE).edit().putString("confirm2", "aFaild").apply();
        if (statusFragment != null) {
            statusFragment.removeAccount();
        }
    }

    public void logout() {
        startActivity(new Intent(this, LinphoneLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /** The number was verified: the status bar shows the account as it is now. */
    public void refreshAccount() {
        accountState = 5;
        if (CoreHolder.getInstance() != null) {
            CoreHolder.getInstance().refreshRegisters();
        }
    }

    /** Shows on the settings tab whether unread notifications are waiting. */
    public void refreshNotificationViews() {
        boolean waiting = getSharedPreferences("fireBaseNotification", MODE_PRIVATE).getString("displayMsgDialog", "no").equals("yes");
        findViewById(R.id.new_notification).setVisibility(waiting ? View.VISIBLE : View.GONE);
    }

    /** A support message arrived: the chat tab shows a dot. */
    public void showNewMessageBadge() {
        findViewById(R.id.new_message).setVisibility(View.VISIBLE);
    }

    /**
     * Does what a server popup's or notification's button says: open a web page, add credit,
     * invite friends, transfer credit, rate the app, see the call rates, or talk to support.
     */
    public void doNotificationAction(String action, String username) {
        String what = action == null ? "" : action.toLowerCase(Locale.ROOT);
        if (what.startsWith("http")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        } else if (what.contains("payment") || what.contains("credit")) {
            PaymentLauncher launcher = new PaymentLauncher();
            launcher.showPaymentDialog(this, username, "no");
            launcher.setupViews();
        } else if (what.contains("share") || what.contains("invite")) {
            displayInviteFriends();
        } else if (what.contains("transfer")) {
            displayTransfer("");
        } else if (what.contains("playstore") || what.contains("rate us")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } else if (what.contains("call rate")) {
            displayCallRates();
        } else if (what.contains("support") || what.contains("contact us")) {
            displaySupportTickets("Will be in touch soon..");
        }
    }
}
