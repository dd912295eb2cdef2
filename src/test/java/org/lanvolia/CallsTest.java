package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import backend.Backend;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvolia.call.CallActivity;
import org.lanvolia.views.AddressText;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialer, calls and what follows them, and the call history, from a registered account's main screen. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;

    @Before
    public void setUp() {
        backend.asked.clear();
    }

    @After
    public void tearDown() {
        host.close();
        backend.onboard = null;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** A registered account with credit, allowed to call, on the dialer. */
    private String signedUpWithCredit(String localNumber) {
        host.allowed.add(Manifest.permission.RECORD_AUDIO);
        host.grant(Manifest.permission.RECORD_AUDIO);
        String number = host.signUp(localNumber);
        backend.credit(number, "5");
        host.click(R.id.btn_refresh_balance_layout);
        return number;
    }

    /** Types the digits one at a time into the dialer, as the keypad does. */
    private void type(String digits) {
        AddressText address = (AddressText) host.view(R.id.address);
        for (char digit : digits.toCharArray()) {
            address.append(String.valueOf(digit));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls the number from the dialer; the call connects. */
    private void call(String number) {
        ((TextView) host.view(R.id.address)).setText(number);
        host.click(R.id.call);
        assertEquals(CallActivity.class, host.top().getClass());
    }

    /** Hangs up and closes the cost summary, and the rating when it comes. */
    private void hangUp() {
        host.click(R.id.hang_up);
        host.click(R.id.closeIcon);
        if (host.top() instanceof Call_Quality_Activity) {
            host.click(R.id.textView8);
        }
    }

    /** The row of a list as its adapter makes it. */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void typedNumberShowsItsRateFlagAndTalkTimeWithALeadingZeroAsTheHomeCountry() {
        signedUpWithCredit("7700900401");

        type("07700900398");

        assertEquals(View.VISIBLE, host.view(R.id.rateDetails).getVisibility());
        // UK mobile rate, and the same in the home currency at the day's rate (0.79).
        assertEquals("US$0.05 (~GBP 0.04)", text(R.id.callRateTxt));
        assertEquals("100 minutes", text(R.id.maxTalkTime));
        assertEquals(R.drawable.gb, shadowOf(host.view(R.id.callRateTopic12).getBackground()).getCreatedFromResId());

        ((TextView) host.view(R.id.address)).setText("");
        type("8881234");
        assertNotEquals("a number that has no rate", View.VISIBLE, host.view(R.id.rateDetails).getVisibility());
    }

    @Test
    public void dialerSuggestsAContactRedialsAddsAContactAndGoesBackToTheCall() {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Anna", "07700 900399");
        host.grant(Manifest.permission.READ_CONTACTS);
        signedUpWithCredit("7700900402");

        type("0770090");
        assertEquals("Anna\n07700900399", text(R.id.suggestedContact));
        host.click(R.id.suggestedContact);
        assertEquals("07700 900399", text(R.id.address));
        host.click(R.id.add_contact);
        Intent insert = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("07700 900399", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        call("447700900398");
        long connected = SystemClock.elapsedRealtime();
        host.top().onBackPressed();
        host.settle();
        assertEquals(LinphoneActivity.class, host.top().getClass());
        host.click(R.id.add_contact);
        assertEquals(CallActivity.class, host.top().getClass());
        Chronometer timer = (Chronometer) host.view(R.id.call_timer);
        assertTrue("the timer counts from the call's start", timer.getBase() <= connected);
        host.click(R.id.hang_up);
        host.click(R.id.closeIcon);

        // The call button on an empty field brings the last number back, with its rate.
        ((TextView) host.view(R.id.address)).setText("");
        host.click(R.id.call);
        assertEquals("447700900398", text(R.id.address));
        assertEquals(View.VISIBLE, host.view(R.id.rateDetails).getVisibility());
    }

    @Test
    public void onboardingBannerShowsEachResultThatTheDialerHandles() {
        String number = host.signUp("7700900403");
        LinphoneActivity main = (LinphoneActivity) host.top();

        backend.onboard = Map.of("Result", "3", "Prefix", "1");
        host.click(R.id.history);
        host.click(R.id.dialer);
        assertEquals(View.VISIBLE, host.view(R.id.result3_layout).getVisibility());
        androidx.recyclerview.widget.RecyclerView rates = (androidx.recyclerview.widget.RecyclerView)
                host.view(R.id.common_country_recycler_view);
        assertEquals("the four common countries and the United States", 5, rates.getAdapter().getItemCount());

        main.getSharedPreferences("ON_BOARD_PREF", 0).edit().remove("NEXT_ON_BOARD_TIME").commit();
        backend.onboard = Map.of("Result", "10", "text1", "Welcome", "text2", "Your first call is free", "text3", "Try it",
                "URL", "", "button_name", "Continue");
        host.click(R.id.history);
        host.click(R.id.dialer);
        assertEquals("Welcome", text(R.id.text_1));
        host.click(R.id.onBoardActionButton);
        assertEquals(View.GONE, host.view(R.id.onboard_layout).getVisibility());
        View decor = main.getWindow().getDecorView();
        assertTrue("the call-now hint", ((ViewGroup) decor).getChildAt(((ViewGroup) decor).getChildCount() - 1)
                instanceof TapTargetView);

        backend.accounts.remove(number);
        main.getSharedPreferences("ON_BOARD_PREF", 0).edit().remove("NEXT_ON_BOARD_TIME").commit();
        host.click(R.id.history);
        host.click(R.id.dialer);
        assertEquals("an unknown account gets no banner", View.GONE, host.view(R.id.onboard_layout).getVisibility());
    }

    @Test
    public void answeredCallShowsItsCostThenTheRatingAndTheProblemReport() {
        String number = signedUpWithCredit("7700900404");

        // The rating is asked after the second short call of the day.
        call("447700900398");
        host.click(R.id.hang_up);
        assertEquals(Call_credit__remaing_activity.class, host.top().getClass());
        host.click(R.id.closeIcon);
        call("447700900398");
        host.click(R.id.hang_up);

        assertTrue(text(R.id.totalCallTime).matches("00:\\d\\d min"));
        assertEquals("USD 0.0500", text(R.id.usedAmount));
        host.click(R.id.closeIcon);
        assertEquals(Call_Quality_Activity.class, host.top().getClass());
        host.click(R.id.rate2);
        host.click(R.id.textView7);
        assertEquals(Have_problems_Activity.class, host.top().getClass());
        host.click(R.id.checkbox3);
        host.click(R.id.textView7);

        assertEquals(LinphoneActivity.class, host.top().getClass());
        assertEquals(List.of(Map.of("rating", "2.0", "issue", "3.0", "issue_detail", "")),
                backend.accounts.get(number).feedback);
    }

    @Test
    public void historyShowsARowPerNumberAndCallsDeletesAndOpensItsDetail() {
        PhoneBook phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        phoneBook.add("Anna", "447700900398");
        String number = signedUpWithCredit("7700900405");
        for (String callee : new String[] {"447700900398", "447700900397", "447700900398"}) {
            call(callee);
            hangUp();
        }

        host.click(R.id.history);
        ListView list = (ListView) host.view(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(((TextView) row(list, 0).findViewById(R.id.callDirectionText)).getText().toString().startsWith("(2) "));

        // The detail screen: each call with its date and length; the counts stay after coming back.
        row(list, 0).findViewById(R.id.detail).performClick();
        host.settle();
        ListView calls = (ListView) host.view(R.id.call_detail_list);
        assertEquals(2, calls.getAdapter().getCount());
        assertTrue(((TextView) row(calls, 0).findViewById(R.id.duration)).getText().toString().matches("00:\\d\\d"));
        host.click(R.id.getToContact);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(host.outside.size() - 1).getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(1, "contact1"), host.outside.get(host.outside.size() - 1).getData());

        // A text message to the number, sent by the backend from this account.
        host.click(R.id.start_chat);
        ViewGroup message = (ViewGroup) host.view(android.R.id.custom);
        ((EditText) message.getChildAt(0)).setText("Hello");
        host.click(android.R.id.button1);
        host.settle();
        assertEquals(List.of("447700900398: Hello"), backend.accounts.get(number).texts);

        host.top().onBackPressed();
        host.settle();
        list = (ListView) host.view(R.id.history_list);
        assertTrue(((TextView) row(list, 0).findViewById(R.id.callDirectionText)).getText().toString().startsWith("(2) "));

        // A tap on a row calls the number.
        row(list, 1).findViewById(R.id.history_click).performClick();
        host.settle();
        assertEquals(CallActivity.class, host.top().getClass());
        assertEquals("447700900397", CoreHolder.getCore().getCurrentCall().getRemoteAddress().getUsername());
        hangUp();

        host.click(R.id.history);
        host.click(R.id.edit);
        list = (ListView) host.view(R.id.history_list);
        list.setItemChecked(0, true);
        host.click(R.id.delete);
        host.click(R.id.dialog_delete_button);
        assertEquals(1, ((ListView) host.view(R.id.history_list)).getAdapter().getCount());
    }

    @Test
    public void failedRegistrationOfAKnownAccountInitsTheAccountAgain() {
        host.signUp("7700900406");
        Core core = CoreHolder.getCore();
        core.removeAuthInfo(core.getDefaultProxyConfig().findAuthInfo());

        host.click(R.id.status_text);

        assertTrue(backend.asked.contains("CHECKLOGIN"));
        List<String> after = backend.asked.subList(backend.asked.indexOf("CHECKLOGIN"), backend.asked.size());
        assertTrue(after.contains("init"));
        ProxyConfig account = CoreHolder.getCore().getDefaultProxyConfig();
        assertEquals(RegistrationState.Ok, account.getState());
        assertEquals(LinphoneActivity.class, host.top().getClass());
    }
}
