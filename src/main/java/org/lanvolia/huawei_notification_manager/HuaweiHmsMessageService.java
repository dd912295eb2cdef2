/*
 * Receives Huawei push messages, hands each one to OneSignal's HMS bridge, and then parses the
 * same payload itself. handlePushPayload unwraps the data string through nested "custom" and "a"
 * JSON objects and stores every field in the fireBaseNotification preferences. For messages
 * without the support title, targeted messages are recorded through
 * CountryNameResolver.insertTicket. Universal ones may also be recorded that way, and are always
 * copied to Firestore under the user's saved mNumber. When LinphoneActivity is instantiated,
 * openNotificationActivity then picks a screen to launch, and those screens share state with this
 * service only through the preference files written here.
 */
package org.lanvolia.huawei_notification_manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.huawei.hms.push.RemoteMessage;
import com.onesignal.OneSignalHmsEventBridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.huawei.hms.push.HmsMessageService;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.firebase_notications.DisplayEmailChangeFirebaseOTPActivity;
import org.lanvolia.firebase_notications.DisplayFirebaseOtpActivity;
import org.lanvolia.firebase_notications.Display_Short_Noti_Acticity;
import org.lanvolia.firebase_notications.Firebase_App_Rate_Activity;

public class HuaweiHmsMessageService extends HmsMessageService {

    /**
     * Recreated with this service as context each time a ticket is inserted; it is not read
     * outside handlePushPayload.
     */
    private app.rates.CountryNameResolver countryNameResolver;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // OneSignal gets the raw message first, so its handling runs whether or not the parsing
        // below succeeds.
        OneSignalHmsEventBridge.onMessageReceived(this, message);

        Intent intent = new Intent(getApplicationContext(), LinphoneActivity.class);
        // getData() is the push data as a JSON string; an unexpected shape ends in the
        // JSONException catch, with nothing stored or launched.
        handlePushPayload(message.getData().toString(), intent);
    }

    @Override
    public void onNewToken(String token) {
        // The new token is passed only to OneSignal; nothing here stores or sends it elsewhere.
        OneSignalHmsEventBridge.onNewToken(this, token);
    }

    /**
     * Chooses by content in this order: exact support title, then the one-time-code phrase in the
     * body, then the rating title, otherwise the short-notice screen. Starting from the
     * application context requires FLAG_ACTIVITY_NEW_TASK, which each started intent sets.
     */
    private void openNotificationActivity(String title, String message, Intent intent) {

        if (title.equals("Calvoro Support")) {
            Intent openFbChatIntent = new Intent(getApplicationContext(), LinphoneActivity.class);
            openFbChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openFbChatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            openFbChatIntent.putExtra("goToFbChat", "goToFbChat");

            // Overrides the "yes" that handlePushPayload wrote moments earlier for
            // displayMsgDialog.
            SharedPreferences dispalyMessageDetails = getApplicationContext().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor333 = dispalyMessageDetails.edit();
            editor333.putString("displayMsgDialog", "no");
            editor333.apply();

        }
        else {


            // Matched case-sensitively here, whereas handlePushPayload matches the same phrase
            // lowercased.
            if (message.contains("Your Calvoro one time Code is")) {
                Intent pushNoti;
                // "BY_EMAIL_UPDATE" opens the email-change OTP screen and any other stored value
                // opens the general one. LinphoneActivity.instance() is reached only after
                // handlePushPayload has checked isInstantiated().
                String checkOPTRequestFroFireBase = LinphoneActivity.instance().getPreference("PREF_OTP_REQUEST", "OTP_REQUEST_BY");

                if (checkOPTRequestFroFireBase.equals("BY_EMAIL_UPDATE")) {
                    pushNoti = new Intent(getApplicationContext(), DisplayEmailChangeFirebaseOTPActivity.class);
                }
                else {
                    pushNoti = new Intent(getApplicationContext(), DisplayFirebaseOtpActivity.class);
                }


                pushNoti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(pushNoti);
            }
            else if (title.contains("Love Using Calvoro?")) {
                Intent pushNoti = new Intent(getApplicationContext(), Firebase_App_Rate_Activity.class);
                pushNoti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(pushNoti);
            }
            else {

                // Launch errors in this branch are caught and printed so the service carries on;
                // the two branches above have no such guard.
                try {
                    Intent shortNotificationIntent = new Intent(getApplicationContext(), Display_Short_Noti_Acticity.class);
                    shortNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getApplicationContext().startActivity(shortNotificationIntent);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

        }

    }

    /**
     * Expects three layers: the payload holds a "custom" string, which parses to an object holding
     * an "a" string, which parses to the object with the real fields. "custom" and "a" are
     * required, while each inner field falls back to "N/A" when absent.
     */
    private void handlePushPayload(String payload, Intent intent) {

        try {
            JSONObject messageJSON = new JSONObject(payload);

            String custom_message = messageJSON.getString("custom");
            JSONObject allDetailsJSON = new JSONObject(custom_message);

            String allDetails = allDetailsJSON.getString("a");
            JSONObject all = new JSONObject(allDetails);

            String body = "N/A";
            String btnAction = "N/A";
            String name_data1 = "N/A";
            String fb_labelID = "N/A";
            String img_id = "N/A";
            String img_url = "N/A";
            String key_att = "N/A";
            String key_status = "N/A";
            String key_tid = "N/A";
            String not_Id = "N/A";
            String subtitle = "N/A";
            String title = "N/A";
            String pushId = "N/A";
            String string_of_view_msg_name = "N/A";

            if(all.has("body")){
                body = all.getString("body");
            }
            if(all.has("data1")){
                name_data1 = all.getString("data1");
            }
            if(all.has("fb_button_action")){
                btnAction = all.getString("fb_button_action");
            }
            if(all.has("icon_url_fb")){
                fb_labelID = all.getString("icon_url_fb");
            }
            if(all.has("imageid")){
                img_id = all.getString("imageid");
            }
            if(all.has("imageurl")){
                img_url = all.getString("imageurl");
            }
            if(all.has("key_att")){
                key_att = all.getString("key_att");
            }
            if(all.has("key_tid")){
                key_tid = all.getString("key_tid");
            }
            if(all.has("key_status")){
                key_status = all.getString("key_status");
            }
            if(all.has("notificationId")){
                not_Id = all.getString("notificationId");
            }
            if(all.has("subtitle")){
                subtitle = all.getString("subtitle");
            }
            if(all.has("title")){
                title = all.getString("title");
            }
            if(all.has("pushid")){
                pushId = all.getString("pushid");
            }
            if(all.has("view_msg_name")){
                string_of_view_msg_name = all.getString("view_msg_name");
            }

            // Everything is stored before any screen is launched; apply() updates the in-memory
            // preferences at once, so launched activities can read these values straight away.
            SharedPreferences dispalyMessageDetails = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor3 = dispalyMessageDetails.edit();

            editor3.putString("displayMsgDialog", "yes");
            editor3.putString("messsage", body);
            editor3.putString("messsageBtnAction", btnAction);
            editor3.putString("messsageImgId", img_id);
            editor3.putString("messsageImgUrl", img_url);
            editor3.putString("key_att", key_att);
            editor3.putString("key_status", key_status);
            editor3.putString("key_tid", key_tid);
            editor3.putString("notificationId", not_Id);
            editor3.putString("messsageLable", subtitle);
            editor3.putString("messsageTitle", title);
            editor3.putString("view_msg_name", string_of_view_msg_name);

            editor3.apply();


            //Check is it not an admin notification.
            if (!title.equals("Calvoro Support")) {
                //Check is it not a universal notification.
                if (!pushId.equals("no_id") && !pushId.toLowerCase(Locale.ROOT).equals("default") && !pushId.toLowerCase(Locale.ROOT).equals("n/a")) {

                    // Targeted case: pushId is anything but "no_id", "default" or "n/a" in any
                    // letter case, e.g. "12345". A missing pushid stays "N/A" and so takes the
                    // universal branch.
                    countryNameResolver = new app.rates.CountryNameResolver(this);

                    //Creating a date time for notification Id
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                    Date date = new Date();

                    // The pattern yields a 12-hour time with an AM/PM marker, precise to the
                    // second, in the default locale; two messages in the same second get equal
                    // strings.
                    String currentDateAndTime = sdf.format(date);

                    // Passes the payload's own notificationId; the universal branch passes the
                    // timestamp in this position instead.
                    countryNameResolver.insertTicket(pushId, not_Id, "no", currentDateAndTime);

                    SharedPreferences dispalyMessageDetails0 = getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor30 = dispalyMessageDetails0.edit();

                    // runNowPopUp is set to "yes" in NextPopupDateAndTime after every inserted
                    // ticket.
                    editor30.putString("runNowPopUp", "yes");

                    editor30.apply();

                } else {

                    //Creating a date time for notification Id
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM d - hh.mm.ss aa");
                    Date date = new Date();

                    String currentDateAndTime = sdf.format(date);

                    // Universal messages with a one-time code in the body or a "transfer
                    // conformation" subtitle skip the ticket, the popup flag and the id override,
                    // but still reach the Firestore write below.
                    if (!body.toLowerCase().contains("your calvoro one time code is")) {
                        if (!subtitle.toLowerCase(Locale.ROOT).equals("transfer conformation") )
                        {
                            countryNameResolver = new app.rates.CountryNameResolver(this);
                            countryNameResolver.insertTicket(pushId, currentDateAndTime, "no", currentDateAndTime);

                            SharedPreferences dispalyMessageDetails0 = getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor30 = dispalyMessageDetails0.edit();

                            editor30.putString("runNowPopUp", "yes");

                            editor30.apply();

                            SharedPreferences dispalyMessageDetails2 = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor4 = dispalyMessageDetails2.edit();

                            // Replaces the notificationId stored earlier with the timestamp,
                            // matching the id just given to insertTicket.
                            editor4.putString("notificationId", currentDateAndTime);


                            editor4.apply();

                        }
                    }


                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    WriteBatch batch = db.batch();


                    Map<String, Object> map = new HashMap<>();
                    map.put("body", body);
                    map.put("buttonAction", btnAction);
                    map.put("iconURL", fb_labelID);
                    map.put("imageURL", img_url);
                    SharedPreferences savePreferences = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                    // Stores the saved mNumber, not the payload's pushid, which in this branch is
                    // only a universal marker.
                    map.put("pushId", savePreferences.getString("mNumber", "no_Id"));
                    map.put("subTitle", subtitle);
                    map.put("timeStamp", new Date());
                    map.put("title", title);
                    // The same timestamp string used for the ticket and preferences when those
                    // steps run; timeStamp above holds the actual Date.
                    map.put("notificationId", currentDateAndTime);

                    SharedPreferences savePreferences2 = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                    DocumentReference userupdate = db.collection("lanvolia-notifications-customer/"+savePreferences2.getString("mNumber", "no_Id")+"/customerNotifications").document();

                    batch.set(userupdate, map);
                    batch.commit();


                }
            }

            //Here check the app is running or not.
            if (LinphoneActivity.isInstantiated()) {
                // title and body are the parsed values or "N/A"; the chooser builds its own
                // intents rather than using the one passed in.
                openNotificationActivity(title, body, intent);
            }

        } catch (JSONException e) {
            // Only JSON errors are caught here; any other exception propagates out of
            // onMessageReceived.
            e.printStackTrace();
        }

    }


}
