/*
 * Dialog-style activity shown for an incoming support message. It reads the message details stored
 * in the "fireBaseNotification" preferences, resets them to "N/A" straight away, and shows a
 * one-line summary. "View chat" opens the matching ticket chat, or the ticket list when no ticket
 * id was stored, through the main activity. "Close" sets displayNewChat to "yes". Each of these
 * exits, and the back key, cancels all of the app's notifications and finishes.
 */
package org.lanvolia.fb_support_chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import java.util.Locale;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/*
Implemented for checking firebase SP values for getting the event of incoming messages
 */
@Keep
public class Support_Noti_Activity extends Activity implements View.OnClickListener {

    /**
     * Marks an absent preference value. It is also written back to clear values once they have
     * been read.
     */
    public static final String DEFAULT = "N/A";
    String key_tid, disMassage, key_att, key_status, messsageSubject;
    TextView message, view_chat, close;
    NotificationManager notificationManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        notificationManager.cancelAll();
        finish();
    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.close) {
            SharedPreferences sharedPreferences = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("displayNewChat", "yes");
            editor.apply();
            notificationManager.cancelAll();
            finish();
        }

        if (view.getId() == R.id.view_chat) {

            // Status is reduced to "open" or "close". "1", "close" and "closed" (in any case)
            // become "close"; anything else, including "N/A", becomes "open".
            if(key_status.equals("1"))
            {
                key_status = "close";

            }else{

                if(key_status.toLowerCase(Locale.ROOT).equals("close")||key_status.toLowerCase(Locale.ROOT).equals("closed")){
                    key_status = "close";
                }else{
                    key_status = "open";
                }

            }

            // A stored ticket id leads to the chat screen, and "N/A" leads to the ticket list
            // instead. Ids not containing "RealFb_" get a "FromFS_" prefix, so "abc" becomes
            // "FromFS_abc" while "RealFb_abc" passes through unchanged.
            if(!key_tid.equals(DEFAULT)){
                if(key_tid.contains("RealFb_")){
                    // do nothing
                }else{
                    key_tid = "FromFS_"+key_tid;
                }
                // The main activity is called only if it exists. Otherwise the click just clears
                // notifications and finishes.
                if(LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().displaySupportChat(key_tid, "Will be in touch soon..",messsageSubject,key_status);
                }
            }else{
                if(LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
                }
            }

            notificationManager.cancelAll();
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_sup_chat);
        // Touches outside the window do not finish it, so the user must use one of the two labels
        // or back.
        this.setFinishOnTouchOutside(false);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        message = (TextView) findViewById(R.id.message);

        SharedPreferences sharedPreferences = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);

        // All values are read first and then overwritten in one batch. Each notification's data is
        // therefore shown once, and a later launch without fresh data falls back to the defaults.
        disMassage = sharedPreferences.getString("messsage", DEFAULT);

        key_tid = sharedPreferences.getString("key_tid", DEFAULT);

        key_att = sharedPreferences.getString("key_att", DEFAULT);

        messsageSubject = sharedPreferences.getString("messsageLable", DEFAULT);

        key_status = sharedPreferences.getString("key_status", DEFAULT);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("displayMsgDialog", "no");
        editor.putString("messsage", DEFAULT);
        editor.putString("messsageLable", DEFAULT);
        editor.putString("key_tid", DEFAULT);
        editor.putString("key_att", DEFAULT);
        editor.putString("key_status", DEFAULT);
        editor.apply();

        // With no stored text, key_att picks the label. Any value other than "no", including
        // "N/A", is shown as an attachment.
        if (disMassage.equals(DEFAULT)) {
            if (!key_att.equals("no")) {
                message.setText("Received an attachment");
            } else {
                message.setText("Lanvolia notification");
            }

        } else {
            // The stored text "TicketClosed" is shown as "Ticket Closed". Any other stored text is
            // shown as is.
            if (disMassage.equals("TicketClosed")) {
                message.setText("Ticket Closed");
            } else {
                message.setText(disMassage);
            }
        }


        view_chat = (TextView) findViewById(R.id.view_chat);
        view_chat.setOnClickListener(this);

        close = (TextView) findViewById(R.id.close);
        close.setOnClickListener(this);

    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // An IllegalStateException raised while setting orientation is printed and not propagated.
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
