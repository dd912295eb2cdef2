package org.lanvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import app.account.FragmentType;
import org.lanvolia.firebase.FirebaseDataReceiver;
import org.lanvolia.firebase.MyFirebaseMessagingService;
import org.lanvolia.firebase_notications.DisplayEmailChangeFirebaseOTPActivity;
import org.lanvolia.firebase_notications.DisplayFirebaseOtpActivity;
import org.lanvolia.firebase_notications.Display_Noti_Click_Activity;
import org.lanvolia.firebase_notications.Display_Short_Noti_Acticity;
import org.lanvolia.firebase_notications.Firebase_App_Rate_Activity;
import org.lanvolia.huawei_notification_manager.HuaweiHmsMessageService;
import org.lanvolia.settings_new.ShareLanvoliaFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to the app's own receiver and services, as the system delivers them, and what they open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final AppHost host = new AppHost(null);
    private final Backend backend = host.backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend.asked.clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** One FCM push: its extras go to the data receiver, and its message to the messaging service. */
    private void push(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        new FirebaseDataReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(extras));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The screen over the main screen's container. */
    private android.app.Fragment shownScreen() {
        return host.top().getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void pushBeforeRegistrationIsIgnored() {
        host.launch();
        push("gcm.notification.title", "Cheaper calls", "gcm.notification.body", "Calls to India now 1 cent");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushIsKeptShownAsABannerWithItsSoundAndReadInTheInbox() {
        String number = host.signUp("7700900801");
        push("gcm.notification.title", "Cheaper calls", "gcm.notification.body", "Calls to India now 1 cent",
                "gcm.notification.subtitle", "New rates", "pushid", "no_id", "fb_button_action", "Invite your friend");

        Notification notification = notifications().get(0);
        assertEquals("android.resource://org.lanvolia/2131820587", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getSound().toString());
        assertEquals("notification_tone", app.getResources().getResourceEntryName(2131820587));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rate.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery("SELECT readStatus FROM fb_ticket_index WHERE ticketID=?", new String[] {"no_id"})) {
            assertTrue("kept in the phone's notice index", cursor.moveToFirst());
            assertEquals("no", cursor.getString(0));
        }

        assertEquals(Display_Short_Noti_Acticity.class, host.openStarted().getClass());
        assertEquals("Calls to India now 1 cent", text(R.id.message_body));
        host.view(R.id.viewTxt).performClick();
        host.settle();
        assertEquals("Calls to India now 1 cent", text(R.id.notificationBody));
        host.click(R.id.buttonAction);
        assertTrue(shownScreen() instanceof ShareLanvoliaFragment);
        assertTrue(backend.accounts.get(number).noticesRead.get(0).endsWith(" from_short_dark_alert"));

        // Settings > Notifications lists it from the inbox, newest first; back goes to the dialer.
        host.openSetting("Notifications");
        RecyclerView inbox = (RecyclerView) host.view(R.id.recyclerViewFb);
        assertEquals(1, inbox.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = inbox.getAdapter().createViewHolder(inbox, 0);
        inbox.getAdapter().bindViewHolder(row, 0);
        assertEquals("Cheaper calls", ((TextView) row.itemView.findViewById(R.id.notification_title)).getText().toString());
        host.click(R.id.back_to_dialer);
        assertEquals(FragmentType.DIALER, ((LinphoneActivity) host.top()).getCurrentFragment());
    }

    @Test
    public void pushWithAClickActionOpensTheClickScreenWhenTheAppIsNotInFront() {
        host.signUp("7700900802");
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of());
        push("gcm.notification.title", "Weekend offer", "gcm.notification.body", "Double credit this weekend",
                "gcm.notification.click_action", "org.lanvolia.NOTIFICATION_CLICK", "pushid", "no_id",
                "fb_button_action", "Add credit");

        app.startActivity(shadowOf(notifications().get(0).contentIntent).getSavedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();

        assertEquals(Display_Noti_Click_Activity.class, host.top().getClass());
        assertEquals("Double credit this weekend", text(R.id.notificationBody));
    }

    @Test
    public void ratePushAsksForARatingThatOpensTheStore() {
        host.signUp("7700900803");
        push("gcm.notification.title", "Love Using Telora?", "gcm.notification.body", "Tell others what you think");
        host.settle();

        assertEquals(Firebase_App_Rate_Activity.class, host.top().getClass());
        assertEquals("Tell others what you think", text(R.id.notifiationText));
        host.click(R.id.rateUs_text);
        assertEquals("market://details?id=org.lanvolia", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void pushedRateChunksUpdateTheRatesTheyName() {
        host.signUp("7700900804");
        String rates = "{\"Result\":\"0\",\"rates\":[{\"prefix\":\"234\",\"rate\":\"0.07\",\"type\":\"C\",\"tab\":\"0\","
                + "\"ISO2\":\"NG\",\"Description\":\"0\"},{\"prefix\":\"0\",\"rate\":\"0.035\",\"type\":\"C\",\"tab\":\"2\","
                + "\"ISO2\":\"IN\",\"Description\":\"For any number\"}]}";
        push("rateUpdateValue1", rates.substring(40), "rateUpdateValue0", rates.substring(0, 40), "finishRates", "4.9");
        host.settle();

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rate.db").getPath(), null, 0);
             Cursor voice = db.rawQuery("SELECT voice_rate FROM country WHERE iso=?", new String[] {"NG"});
             Cursor sms = db.rawQuery("SELECT msg_rate FROM sms_prices WHERE iso=?", new String[] {"IN"})) {
            assertTrue(voice.moveToFirst() && sms.moveToFirst());
            assertEquals("0.07", voice.getString(0));
            assertEquals("0.035", sms.getString(0));
        }
        assertEquals("4.9", app.getSharedPreferences("rate_version_code", 0).getString("versionCode", null));
    }

    @Test
    public void transferCodeByPushConfirmsThePendingTransferAndAWrongOneDoesNot() {
        String number = host.signUp("7700900805");
        Backend.Account receiver = new Backend.Account("447700900806");
        backend.accounts.put(receiver.number, receiver);
        backend.credit(number, "5");
        backend.accounts.get(number).webPassword = "sesame12";
        // The transfer screen left a transfer waiting for its code.
        transfer.TransferRequestSender sender = new transfer.TransferRequestSender();
        assertTrue(sender.sendTransfer(host.backendHost, number, "sesame12", receiver.number, "2", "no", "no").contains("\"10\""));
        app.getSharedPreferences("SaveUserDetails", 0).edit().putString("transferMobile", receiver.number)
                .putString("transferUserPass", "sesame12").commit();

        push("gcm.notification.title", "Telora", "gcm.notification.body", "Your Telora one time Code is 000000x");
        host.settle();
        assertEquals(DisplayFirebaseOtpActivity.class, host.top().getClass());
        assertEquals("a wrong code moves nothing", new java.math.BigDecimal("5"), backend.accounts.get(number).balance);
        host.top().finish();
        host.settle();

        push("gcm.notification.title", "Telora", "gcm.notification.body",
                "Your Telora one time Code is " + backend.lastCode("transfer:" + number));
        host.settle();
        assertEquals(new java.math.BigDecimal("3"), backend.accounts.get(number).balance);
        assertEquals(new java.math.BigDecimal("2"), receiver.balance);
    }

    @Test
    public void emailCodeByPushChangesTheAddressAndAWrongOneDoesNot() {
        String number = host.signUp("7700900807");
        backend.accounts.get(number).email = "old@example.com";
        LinphoneActivity main = (LinphoneActivity) host.top();
        main.savePreference("PREF_OTP_REQUEST", "OTP_REQUEST_BY", "BY_EMAIL_UPDATE");
        main.savePreference("PREF_PROFILE_DETAILS", "OLD_EMAIL", "old@example.com");
        main.savePreference("PREF_PROFILE_DETAILS", "NEW_EMAIL", "new@example.com");
        assertTrue(postChangeEmail(number).contains("\"0\""));

        push("gcm.notification.title", "Telora", "gcm.notification.body", "Your Telora one time Code is 1");
        host.settle();
        assertEquals(DisplayEmailChangeFirebaseOTPActivity.class, host.top().getClass());
        assertEquals("old@example.com", backend.accounts.get(number).email);
        host.top().finish();
        host.settle();

        push("gcm.notification.title", "Telora", "gcm.notification.body",
                "Your Telora one time Code is " + backend.lastCode("email:" + number));
        host.settle();
        assertEquals("new@example.com", backend.accounts.get(number).email);
    }

    /** The profile screen's request for a new e-mail address, which sends its code by push. */
    private String postChangeEmail(String number) {
        try {
            return new api.ApiClient().sendRequest(host.backendHost, new java.util.HashMap<>(java.util.Map.of("method",
                    "change_email", "username", number, "currentemail", "old@example.com", "newemail", "new@example.com",
                    "code", "0", "returnformat", "json")));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void hmsPushIsKeptInTheSameInboxAndShownAsABanner() {
        String number = host.signUp("7700900808");
        String notice = new org.json.JSONObject(java.util.Map.of("title", "Cheaper calls", "body",
                "Calls to Pakistan now 4 cents", "pushid", "no_id")).toString();
        String custom = new org.json.JSONObject(java.util.Map.of("a", notice)).toString();
        String data = new org.json.JSONObject(java.util.Map.of("custom", custom)).toString();
        Robolectric.buildService(HuaweiHmsMessageService.class).create().get()
                .onMessageReceived(new com.huawei.hms.push.RemoteMessage(data));

        assertEquals(Display_Short_Noti_Acticity.class, host.openStarted().getClass());
        assertEquals("Calls to Pakistan now 4 cents", text(R.id.message_body));
        com.google.firebase.firestore.QuerySnapshot inbox = com.google.firebase.firestore.FirebaseFirestore.getInstance()
                .collection("lanvolia-notifications-customer/" + number + "/customerNotifications").get().getResult();
        assertEquals(1, inbox.size());
    }
}
