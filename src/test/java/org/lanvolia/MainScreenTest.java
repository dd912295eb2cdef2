package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import backend.Backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.account.FragmentType;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.call.CallActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen of a registered account, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @Before
    public void setUp() {
        // The backend serves every test in this JVM: its method log starts empty for each.
        backend.asked.clear();
    }

    @After
    public void tearDown() {
        host.close();
        backend.notice = null;
        backend.blocked = false;
        backend.appVersion = "5094";
        backend.rateVersion = "4.7";
        backend.rateChanges.clear();
        backend.offers.clear();
        backend.sipDomain = null;
        backend.recheckHours = "24";
        backend.abTestGroup.clear();
        backend.encryption = "0";
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** How many of the dialogs on the screen hold this view. */
    private long shown(int id) {
        return host.dialogs().stream().filter(dialog -> dialog.findViewById(id) != null).count();
    }

    @Test
    public void statusBarShowsOnlineAndATapOnItRegistersAgain() {
        host.signUp("7700900201");
        assertEquals("Online", text(R.id.status_text));

        List<RegistrationState> states = new ArrayList<>();
        Core core = CoreHolder.getCore();
        core.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
                states.add(state);
            }
        });
        host.click(R.id.status_text);

        assertEquals(List.of(RegistrationState.Progress, RegistrationState.Ok), states);
        assertEquals("Online", text(R.id.status_text));
    }

    @Test
    public void balanceAlertsOncePerLowBandAndRefreshShowsTheNewBalance() {
        String number = host.signUp("7700900202");
        assertEquals("USD 0.0", text(R.id.balance_t));
        assertEquals("below 0.10", 1, shown(R.id.addCredit));

        backend.credit(number, "1.50");
        host.click(R.id.btn_refresh_balance_layout);
        assertEquals("USD 1.50", text(R.id.balance_t));

        host.close();
        host.launch();
        assertEquals("USD 1.5", text(R.id.balance_t));
        assertEquals("between 1 and 2", 1, shown(R.id.addCredit));

        host.close();
        host.launch();
        assertEquals("the same band again", 0, shown(R.id.addCredit));
    }

    @Test
    public void postedNoticeShowsAsThePopup() {
        backend.notice = map("notiid", "41", "text1", "Cheaper calls to India", "URL", "0", "text2", "Rates fell this week",
                "text3", "From today", "button_name", "See rates", "action", "Close");

        host.signUp("7700900203");

        assertEquals("Cheaper calls to India", text(R.id.dialog_title));
        assertEquals("See rates", text(R.id.dialog_ok_button));
    }

    @Test
    public void unownedDiscountOfferShowsItsCountdown() {
        backend.offers.add(map("countdown", "1", "owned", "0", "discount", "20", "validtill", "December, 31 2030",
                "Credit", "10", "Voucher", "20% extra credit", "dvalid", "0"));

        host.signUp("7700900209");

        assertEquals(1, shown(R.id.notNowBtn));
    }

    @Test
    public void newerAppVersionOffersTheUpdateAndNewerRatesOpenTheRateUpdate() {
        backend.appVersion = "5095";
        backend.rateVersion = "4.8";
        backend.rateChanges.put("4.8", List.of(
                map("prefix", "0", "rate", "0.031", "type", "C", "tab", "0", "ISO2", "IN", "Description", "0"),
                map("prefix", "234", "rate", "0.07", "type", "C", "tab", "0", "ISO2", "NG", "Description", "0"),
                map("prefix", "0", "rate", "0.025", "type", "C", "tab", "2", "ISO2", "IN", "Description", "For any number")));

        host.signUp("7700900204");

        assertEquals(1, shown(R.id.updateTxt));
        assertEquals("4.8", host.top().getSharedPreferences("rate_version_code", 0).getString("versionCode", null));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.top().getDatabasePath("rate.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT voice_rate FROM country WHERE iso IN (?, ?) ORDER BY iso", new String[] {"IN", "NG"});
             Cursor sms = db.rawQuery("SELECT msg_rate FROM sms_prices WHERE iso IN (?, ?) ORDER BY iso", new String[] {"GB", "IN"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals("0.031", cursor.getString(0));
            // A change given by prefix lands on that prefix's row.
            assertTrue(cursor.moveToNext());
            assertEquals("0.07", cursor.getString(0));
            // An SMS change given by description lands on that country's row alone.
            assertTrue(sms.moveToFirst());
            assertEquals("0.04", sms.getString(0));
            assertTrue(sms.moveToNext());
            assertEquals("0.025", sms.getString(0));
        }
    }

    @Test
    public void startReportsTheDeviceAndThePushTokenAndLearnsTheCurrency() {
        String number = host.signUp("7700900205");

        Backend.Account account = backend.accounts.get(number);
        assertTrue(account.devices.contains("5f3c9a0d2e4b7a61"));
        assertNotEquals("0", account.token);
        // A number signed in by its SMS code counts as opened before.
        assertEquals(java.util.Set.of("secondopen"), account.events);
        android.content.SharedPreferences country = host.top().getSharedPreferences("get_contry_name", 0);
        assertEquals("GBP", country.getString("country_currency_code", null));
        assertEquals("0.79", country.getString("todayCurrency", null));
    }

    @Test
    public void failedRegistrationOfARemovedAccountSignsOutToOnboarding() {
        String number = host.signUp("7700900206");
        backend.accounts.remove(number);

        Core core = CoreHolder.getCore();
        core.removeAuthInfo(core.getDefaultProxyConfig().findAuthInfo());
        host.click(R.id.status_text);

        assertTrue(backend.asked.contains("CHECKLOGIN"));
        assertEquals(AssistantActivity.class, host.top().getClass());
        assertNull(CoreHolder.getCore().getDefaultProxyConfig());
    }

    @Test
    public void aMovedSipDomainReachesTheAccountAtTheNextStartAfterTheRecheckTime() {
        backend.recheckHours = "-1";
        host.signUp("7700900210");
        backend.sipDomain = "sip2.lanvolia.test";
        host.close();

        host.launch();

        ProxyConfig account = CoreHolder.getCore().getDefaultProxyConfig();
        assertEquals("sip2.lanvolia.test", account.getDomain());
        assertEquals(RegistrationState.Ok, account.getState());
    }

    @Test
    public void firstCallAttemptIsReportedAtTheNextStart() {
        String number = host.signUp("7700900211");
        host.grant(Manifest.permission.RECORD_AUDIO);
        // A number that the network does not know: the call ends on the outgoing screen.
        ((TextView) host.view(R.id.address)).setText("12345");
        host.click(R.id.call);
        host.close();

        host.launch();

        assertTrue(backend.accounts.get(number).events.contains("firstcall"));
    }

    @Test
    public void contactsSharedByChoiceKeepTheFriendsOnTheAppAndTheAbTestShowsTheCreditHint() {
        backend.accounts.put("447700900399", new Backend.Account("447700900399"));
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Anna", "07700 900399");
        phoneBook.add("Ben", "+1 202 555 0142");
        host.allowed.addAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS));
        String number = host.signUp("7700900212");
        backend.abTestGroup.add(number);
        host.click(R.id.continue_btn);
        host.close();

        host.launch();
        assertEquals("UPLOAD", text(R.id.continue_btn));
        host.click(R.id.continue_btn);

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.top().getDatabasePath("rate.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT contacts, contact_names FROM lanvolia_contacts", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("447700900399 Anna", cursor.getString(0) + " " + cursor.getString(1));
            assertEquals(1, cursor.getCount());
        }
        View decor = host.top().getWindow().getDecorView();
        assertTrue(((ViewGroup) decor).getChildAt(((ViewGroup) decor).getChildCount() - 1) instanceof TapTargetView);
    }

    @Test
    public void declinedUploadSendsNoContactNumbers() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).add("Anna", "07700 900399");
        host.allowed.addAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS));
        host.signUp("7700900213");
        host.click(R.id.continue_btn);
        host.close();

        host.launch();
        host.click(R.id.not_now_btn);

        assertTrue(backend.asked.contains("ab"));
        assertFalse(backend.asked.contains("pclist"));
    }

    @Test
    public void zrtpCallShowsItsSasFromTheInCallStatusBarForTheUserToConfirm() {
        backend.encryption = "zrtp";
        backend.recheckHours = "-1";
        String number = host.signUp("7700900214");
        host.close();
        host.launch();
        host.grant(Manifest.permission.RECORD_AUDIO);

        ((TextView) host.view(R.id.address)).setText("447700900398");
        host.click(R.id.call);
        assertEquals(CallActivity.class, host.top().getClass());
        Call call = CoreHolder.getCore().getCurrentCall();
        host.click(R.id.encryption);

        // On the calling side the token's second half is this phone's.
        assertEquals(call.getAuthenticationToken().substring(2).toUpperCase(), text(R.id.zrtp_sas_local));
        host.click(R.id.dialog_ok_button);
        assertTrue(call.getAuthenticationTokenVerified());

        // After the call, a payment's balance refresh reaches the main screen's status bar again.
        host.click(R.id.hang_up);
        host.click(R.id.closeIcon);
        backend.credit(number, "3");
        LinphoneActivity.instance().refreshBalance();
        host.settle();
        assertEquals("USD 3.00", text(R.id.balance_t));
    }

    @Test
    public void unreachableBackendShowsTheNetworkNoticeOnceAndTheSavedBalance() {
        String number = host.signUp("7700900215");
        backend.credit(number, "2.50");
        host.click(R.id.btn_refresh_balance_layout);
        host.top().getSharedPreferences("SaveUserDetails", 0).edit().putString("apiDomainName", "127.0.0.1:1").commit();

        host.click(R.id.btn_refresh_balance_layout);
        host.click(R.id.btn_refresh_balance_layout);

        assertEquals(1, shown(R.id.txt_ok));
        assertEquals("USD 2.50", text(R.id.balance_t));
    }

    @Test
    public void tabsSwitchTheScreenAndBackReturnsToTheDialer() {
        host.signUp("7700900207");
        LinphoneActivity main = (LinphoneActivity) host.top();

        host.click(R.id.history);
        assertEquals(FragmentType.HISTORY_LIST, main.getCurrentFragment());
        assertTrue(host.view(R.id.history).isSelected());
        host.click(R.id.chat);
        assertEquals(FragmentType.CHAT_LIST, main.getCurrentFragment());
        host.click(R.id.settings);
        assertEquals(FragmentType.NEW_SETTINGS, main.getCurrentFragment());

        main.onBackPressed();
        assertEquals(FragmentType.DIALER, main.getCurrentFragment());
    }

    @Test
    public void blockedAddressShowsTheBlockedNoticeOnce() {
        host.signUp("7700900208");
        backend.blocked = true;

        host.click(R.id.btn_refresh_balance_layout);
        host.click(R.id.btn_refresh_balance_layout);

        assertEquals(1, shown(R.id.txt_ok));
    }
}
