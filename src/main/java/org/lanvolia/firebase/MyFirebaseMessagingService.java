/*
 * Handles incoming push messages for a registered user and turns each one into a single posted
 * notification. It checks a saved registration flag, clears any shown notifications, then picks a
 * target screen by matching text in the notification's title or body. One-time-code and app-rating
 * messages also start their activity at once. Other messages start a short-message activity unless
 * they carry a click action and the app is not in the foreground. A nested task checks foreground
 * state off the main thread, and sendNotification builds the channel, the pending intent and the
 * notification.
 */
package org.lanvolia.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.firebase_notications.DisplayEmailChangeFirebaseOTPActivity;
import org.lanvolia.firebase_notications.DisplayFirebaseOtpActivity;
import org.lanvolia.firebase_notications.Display_Short_Noti_Acticity;
import org.lanvolia.firebase_notications.Firebase_App_Rate_Activity;

@Keep
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reports whether this app's process is in the foreground; the caller runs it through
     * execute(...).get(), so the receiving thread waits for the answer.
     */
    class AppForegroundTask extends AsyncTask<Context,Void,Boolean>{

        //check if app is in foreground
        private boolean isAppInForeground(final Context context) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // getRunningAppProcesses can return null, and that case counts as background.
            if (runningAppProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses) {
                // Only a process whose name equals the package name exactly and whose importance
                // is FOREGROUND matches, so app processes with suffixed names never count.
                if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Context... param) {
            // Only the first passed context is read, converted to its application context.
            Boolean result = isAppInForeground(param[0].getApplicationContext());
            return result;
        }
    }

    /**
     * Posts message as a high-priority, auto-cancelling notification that opens intent when
     * tapped; the fixed id 0 means each call replaces the previous one instead of stacking.
     */
    public static void sendNotification(Context context, Intent intent, String message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        String channelId = context.getString(R.string.notification_channel_id);
        // Channels exist only from Android 8 (O); once a channel id is registered, recreating it
        // does not change its importance or sound, so edits here won't reach existing installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131820587"), attributes);
            notificationManager.createNotificationChannel(channel);
        }

        PendingIntent contentIntent;
        // From Android 12 (S) a PendingIntent must declare mutability; FLAG_UPDATE_CURRENT with
        // request code 0 overwrites the extras of any earlier pending intent for the same target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.lanvolia_app_icon_round)
                .setColor(Color.parseColor("#066CEB"))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.lanvolia_app_icon_round))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131820587"))
                .setPriority(2)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent);

        // The same text goes in the collapsed line and in BigTextStyle, so both the short and the
        // expanded views show it.
        builder.setContentText(message);

        notification = builder.build();

        notificationManager.notify(0, notification);
    }

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage message) {

        String messageTitleLanvolia="Telora message";
        String messageBodyLanvolia=null;

        Intent intent;
        try {
            // Messages are dropped unless the saved value equals "ok" ignoring case; a missing
            // value yields "DEFAULT" and returns.
            SharedPreferences sharedPreferences = getSharedPreferences("Check_Regi2", 0);
            String regOk = sharedPreferences.getString("confirm2", "DEFAULT"); //load the ok value from login register

            if (!regOk.toLowerCase(Locale.ROOT).equals("ok")) {
                return;
            }

            final NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();//close all displayed notifications

            intent = new Intent(getApplicationContext(), LinphoneActivity.class);

        }catch (Exception e){
            // A failure while reading preferences or cancelling notifications drops the message
            // with no notification.
            return;
        }

        try {
            // For data-only messages getNotification() is null, and the title or body may be null;
            // the exception is swallowed below and the fallback LinphoneActivity intent with the
            // default title still gets posted.
            if (message.getNotification().getTitle().contains("Telora Support")) {

                // Only this branch fills the body, so every other branch posts the default title
                // text instead.
                messageBodyLanvolia = message.getNotification().getBody();

                try {
                    //open the chat screen when the notification is tapped
                    intent = new Intent(getApplicationContext(), LinphoneActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // CLEAR_TOP with SINGLE_TOP brings an existing LinphoneActivity to the top and
                    // hands it the intent rather than creating a new instance.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("goToFbChat", "goToFbChat");

                    // Stores "no" under displayMsgDialog in the shared fireBaseNotification
                    // preferences, which the OTP screen also writes.
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE).edit();
                    //a flag to know if firebase is on. If not and msg comes from fb display, it will not show
                    editor.putString("displayMsgDialog", "no");

                    editor.apply();
                } catch (Exception e) {
                }

            } else if (message.getNotification().getBody().contains("Your Telora one time Code is")) {

                //check if its a otp for email update
                String authenticator = LinphoneActivity.instance().getPreference("PREF_OTP_REQUEST", "OTP_REQUEST_BY");//the request operation

                // Only the exact stored value "BY_EMAIL_UPDATE" routes to the email-change screen;
                // any other value opens the general OTP screen.
                if(authenticator.equals("BY_EMAIL_UPDATE")){
                    intent = new Intent(getApplicationContext(), DisplayEmailChangeFirebaseOTPActivity.class);
                }else {
                    intent = new Intent(getApplicationContext(), DisplayFirebaseOtpActivity.class);
                }
                // NEW_TASK is required to start an activity from a service context; this intent
                // also becomes the notification's tap target.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);

            } else if (message.getNotification().getTitle().contains("Love Using Telora?")) {

                intent = new Intent(getApplicationContext(), Firebase_App_Rate_Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);

            }  else {

                //show short simple meesage
                try {
                    // The click-action route needs both a non-null click action and a background
                    // app; otherwise the short-message screen opens immediately.
                    if (message.getNotification().getClickAction() != null && !new AppForegroundTask().execute(getApplicationContext()).get()) { //when app is not in focus
                        // Uses the value of message.getNotification().getClickAction() as the intent action, so the tap opens
                        // whatever activity handles that action.
                        Intent mainActivityIntent = new Intent(message.getNotification().getClickAction());
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // This flag is used for bringing an already opened main activity to the top and avoid creating a fresh instance of MainActivity
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Only this fixed extra is attached; the message text itself is not passed
                        // to the opened activity.
                        mainActivityIntent.putExtra("message", "YOUR_DATA");

                        intent = mainActivityIntent;
                    } else {
                        intent = new Intent(getApplicationContext(), Display_Short_Noti_Acticity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                    }
                } catch (ExecutionException | InterruptedException e) {
                    // If the foreground check fails or is interrupted, intent keeps the plain
                    // LinphoneActivity value set earlier.
                    e.printStackTrace();
                }

            }

        } catch (Exception ex) {
        }

        //show message

        try {
            // Example: a support message with body "Hi" shows "Hi"; a null or empty body, or any
            // other branch, shows the default title string.
            String messageBody = messageBodyLanvolia != null && !messageBodyLanvolia.isEmpty() ? messageBodyLanvolia : messageTitleLanvolia;

            sendNotification(getApplicationContext(), intent, messageBody);

        } catch (Exception ex) {
        }


    }

}
