/*
 * Shows a stored push message once and then clears it. onCreate copies the message fields from the
 * fireBaseNotification preferences into member fields and resets every key to its default. It then
 * fills in the title, text, button label and icon. The done button cancels notifications and
 * closes the screen. The more button also opens Display_full_noti_Dialog on LinphoneActivity,
 * using the saved fields.
 */
package org.lanvolia.firebase_notications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

@Keep
public class Display_Fb_noti_Old extends Activity implements View.OnClickListener {

    public static final String DEFAULT = "N/A";

    TextView notifiationText;
    TextView notificationTitle;
    TextView  donetxt;
    TextView moretxt;

    String messageTxt;
    String messageTitle;
    String messageSubTitle;
    String messsageImgId;
    String messsageImgUrl;
    /**
     * These initial values are replaced in onCreate by the stored values or their defaults.
     */
    String messsageBtnAction = "Continue";
    String notificationId;
    String view_msg_name = "View Message";

    ImageView noti_icon;

    private void cancleNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.donetxt){
            cancleNotifications();
            finish();
        }else if (view.getId() == R.id.moretxt){
            cancleNotifications();
            Display_full_noti_Dialog cdd=new Display_full_noti_Dialog();
            // Passes the member fields rather than the preferences, because onCreate has already
            // reset the stored values.
            cdd.customDialogMsg(LinphoneActivity.instance(),messageSubTitle,messageTxt,messsageImgUrl,messsageBtnAction,notificationId,"","from_old_noti_box",true);
            cdd.buttonClick();
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_msg_display_new);

        notifiationText = findViewById(R.id.notifiationText);
        notificationTitle = findViewById(R.id.notificationTitle);
        noti_icon = findViewById(R.id.noti_icon);

        donetxt = findViewById(R.id.donetxt);
        donetxt.setOnClickListener(this);
        moretxt = findViewById(R.id.moretxt);
        moretxt.setOnClickListener(this);

        SharedPreferences display_fb_noti_name = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        messageTxt = display_fb_noti_name.getString("messsage", DEFAULT);
        messageTitle = display_fb_noti_name.getString("messsageTitle", DEFAULT);
        messageSubTitle = display_fb_noti_name.getString("messsageLable", DEFAULT);
        messsageImgId = display_fb_noti_name.getString("messsageImgId", DEFAULT);
        messsageImgUrl = display_fb_noti_name.getString("messsageImgUrl", DEFAULT);
        messsageBtnAction = display_fb_noti_name.getString("messsageBtnAction", "Close");
        view_msg_name = display_fb_noti_name.getString("view_msg_name", "View Message");
        notificationId = display_fb_noti_name.getString("notificationId", "no_id");

        // The keys are reset right after reading, so a second launch shows the defaults instead of
        // repeating the same message.
        SharedPreferences.Editor editor = display_fb_noti_name.edit();
        editor.putString("displayMsgDialog", "no");
        editor.putString("messsage", DEFAULT);
        editor.putString("messsageTitle", DEFAULT);
        editor.putString("messsageLable", DEFAULT);
        editor.putString("messsageImgId", DEFAULT);
        editor.putString("messsageImgUrl", DEFAULT);
        editor.putString("messsageBtnAction", "Close");
        editor.putString("view_msg_name", "View Message");
        editor.putString("notificationId", "no_id");

        editor.apply();
        // "default" in any letter case, or "N/A", both mean there is no custom label.
        if(view_msg_name.toLowerCase().equals("default") || view_msg_name.equals(DEFAULT)){
            moretxt.setText("View Message");
        }else {
            moretxt.setText(view_msg_name);
        }

        notifiationText.setText(messageTxt);

        notificationTitle.setText(messageTitle);

        try {
            // "N/A" or "no_id" in any case selects the chat icon. Otherwise the id is looked up as
            // a lower-case drawable name, so "Promo" is looked up as "promo".
            if(messsageImgId.equals(DEFAULT) || (messsageImgId.toLowerCase().equals("no_id"))){
                noti_icon.setImageResource(R.drawable.notification_chat_icon);
            }else {
                int resource =  getResources().getIdentifier(messsageImgId.toLowerCase() ,"drawable", getPackageName());
                noti_icon.setImageResource(resource);
            }
        }catch (Exception e) {
            // If the lookup or setting the image throws, the built-in chat icon is used instead.
            noti_icon.setImageResource(R.drawable.notification_chat_icon);

        }

    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            super.setRequestedOrientation(requestedOrientation);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

}
