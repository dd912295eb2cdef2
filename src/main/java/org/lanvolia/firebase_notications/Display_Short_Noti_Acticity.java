/*
 * Shows a short banner at the bottom of the screen for the push message kept in the
 * "fireBaseNotification" preferences. onCreate cancels the app's notifications, makes the banner
 * swipeable to the right and to the top, reads the stored fields and moves the display counter
 * forward one step. It then fills the views and schedules the banner to close after five seconds.
 * Tapping the view text cancels the main activity's countdown timer, clears the stored message and
 * opens Display_full_noti_Dialog on the main activity with the values already read. The close icon
 * only finishes.
 */
package org.lanvolia.firebase_notications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrConfig;
import com.r0adkll.slidr.model.SlidrInterface;
import com.r0adkll.slidr.model.SlidrPosition;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/**
 * Reads the same preference keys as the full notification screen, and resets them the same way
 * when the user asks to view the message.
 */
@Keep
public class Display_Short_Noti_Acticity extends Activity implements View.OnClickListener {

    String messageTitle, messageSubTitle, messageTxt, messsageImgId, messsageImgUrl, messsageBtnAction = "Continue", view_msg_name = "View Message", notificationId, displayMsgDialog;
    public static final String DEFAULT = "N/A";

    TextView viewTxt;
    TextView notification_title, message_body;
    ImageView notification_icon;
    ImageView close_icon;
    Activity con;
    /**
     * Set in onCreate and used again in onClick to reset the stored message.
     */
    SharedPreferences sharedpref4;

    // Swipe-to-dismiss handles (right and top)
    private SlidrInterface slidr;
    private SlidrInterface slidr2;


    public Display_Short_Noti_Acticity() {
    }

    // Back press is ignored while the banner is shown
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // Closing only finishes, leaving the stored message and its display counter as they are.
        if (v.getId() == R.id.close_icon) {
            finish();
        }

        if (v.getId() == R.id.viewTxt) {

            // The timer is a static field of the main activity and may be null, hence the check.
            CountDownTimer timer = LinphoneActivity.countDownTimer;

            if (timer != null) {
                timer.cancel();
            }
            // The local fields keep their values, so the dialog below still receives this message
            // after the stored copy is reset.
            SharedPreferences.Editor editor2 = sharedpref4.edit();
            editor2.putString("displayMsgDialog", "no");
            editor2.putString("showNewChat", "no");
            editor2.putString("messsage", "N/A");
            editor2.putString("messsageTitle", "N/A");
            editor2.putString("messsageLable", "N/A");
            editor2.putString("messsageImgId", "N/A");
            editor2.putString("messsageImgUrl", "N/A");
            editor2.putString("messsageBtnAction", "Close");
            editor2.putString("view_msg_name", "View Message");
            editor2.putString("notificationId", "no_id");
            editor2.apply();

            // When the main activity does not exist, the banner closes without opening the full
            // dialog.
            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().refreshNotificationViews();
                Display_full_noti_Dialog fullDialog = new Display_full_noti_Dialog();
                // The dialog gets the subtitle, body, image URL, action and id read in onCreate,
                // plus fixed flags marking a short-banner origin; buttonClick is called right
                // after.
                fullDialog.customDialogMsg(LinphoneActivity.instance(), messageSubTitle, messageTxt, messsageImgUrl, messsageBtnAction, notificationId, "no", "from_short_dark_alert", true);
                fullDialog.buttonClick();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pending transition is set before super.onCreate so the banner slides in from below.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        setContentView(R.layout.lanvolia_cus_noti);

        // A touch outside the banner closes it.
        setFinishOnTouchOutside(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        con = this;
        SlidrConfig shortConfig = new SlidrConfig.Builder()
                .position(SlidrPosition.RIGHT)
                .scrimStartAlpha(0f)
                .build();
        // Both swipe handles are attached to this activity and unlocked, so either direction of
        // swipe can dismiss the banner.
        slidr = Slidr.attach(con, shortConfig);
        slidr.unlock();

        SlidrConfig shortConfig2 = new SlidrConfig.Builder()
                .position(SlidrPosition.TOP)
                .scrimStartAlpha(0f)
                .build();
        slidr2 = Slidr.attach(con, shortConfig2);
        slidr2.unlock();

        notification_title = (TextView) findViewById(R.id.notification_title);
        message_body = (TextView) findViewById(R.id.message_body);
        notification_icon = (ImageView) findViewById(R.id.notification_icon);

        viewTxt = (TextView) findViewById(R.id.viewTxt);
        viewTxt.setOnClickListener(this);

        close_icon = (ImageView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(this);

        sharedpref4 = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        displayMsgDialog = sharedpref4.getString("displayMsgDialog", DEFAULT);
        messageTxt = sharedpref4.getString("messsage", DEFAULT);
        messageTitle = sharedpref4.getString("messsageTitle", DEFAULT);
        messageSubTitle = sharedpref4.getString("messsageLable", DEFAULT);
        messsageImgId = sharedpref4.getString("messsageImgId", DEFAULT);
        messsageImgUrl = sharedpref4.getString("messsageImgUrl", DEFAULT);
        messsageBtnAction = sharedpref4.getString("messsageBtnAction", "Close");
        view_msg_name = sharedpref4.getString("view_msg_name", "View Message");
        notificationId = sharedpref4.getString("notificationId", "no_id");

        SharedPreferences sharedpref3 = getSharedPreferences("NextPopupDateAndTime", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpref3.edit();
        // Each time the banner is created, "runNowPopUp" is set to "no".
        editor.putString("runNowPopUp", "no");
        editor.apply();

        // The banner is shown up to twice: "yes" -> "tryAgain" -> "endNotification"
        if (displayMsgDialog.equals("yes")) {
            SharedPreferences sharedpref6 = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
            SharedPreferences.Editor editor6 = sharedpref6.edit();
            editor6.putString("displayMsgDialog", "tryAgain");
            // On the first showing the new-chat flag is set and the main activity shows its badge.
            editor6.putString("showNewChat", "yes");
            editor6.apply();

            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().showNewMessageBadge();
                LinphoneActivity.instance().refreshNotificationViews();
            }

        } else if (displayMsgDialog.equals("tryAgain")) {
            // On the second showing the state becomes "endNotification"; any other value, such as
            // "endNotification" or "N/A", leaves the preferences unchanged.
            SharedPreferences sharedpref7 = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
            SharedPreferences.Editor editor7 = sharedpref7.edit();
            editor7.putString("displayMsgDialog", "endNotification");

            editor7.putString("showNewChat", "yes");
            editor7.apply();
            if (LinphoneActivity.isInstantiated()) {

                LinphoneActivity.instance().refreshNotificationViews();
            }
        }

        // "default" in any case, or exactly "N/A", is shown as "View Message"; any other label is
        // rendered as HTML.
        if (view_msg_name.toLowerCase().equals("default") || view_msg_name.equals(DEFAULT)) {
            viewTxt.setText(Html.fromHtml("View Message"));
        } else {
            viewTxt.setText(Html.fromHtml(view_msg_name));
        }
        message_body.setText(Html.fromHtml(messageTxt));
        notification_title.setText(Html.fromHtml(messageTitle));
        try {
            // "N/A" or "no_id" selects the default icon. Any other value is looked up as a
            // drawable by its lowercased name, so "Promo_1" looks up promo_1. Any exception during
            // the lookup also falls back to the default icon.
            if (messsageImgId.equals(DEFAULT) || messsageImgId.toLowerCase().equals("no_id")) {
                notification_icon.setImageResource(R.drawable.noti_img_01);
            } else {
                int drawableResourceId = this.getResources().getIdentifier(messsageImgId.toLowerCase(), "drawable", this.getPackageName());
                notification_icon.setImageResource(drawableResourceId);
            }
        } catch (Exception e) {
            notification_icon.setImageResource(R.drawable.noti_img_01);
        }

        // Close the banner automatically after five seconds
        final Handler handler = new Handler();
        // The callback finishes with a left-slide exit animation, even if the banner was already
        // closed by a swipe or tap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
            }
        }, 5000);


    }

    // Ignores the IllegalStateException the platform may throw when setting the orientation
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }



}
