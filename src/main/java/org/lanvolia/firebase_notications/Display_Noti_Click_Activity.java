/*
 * Shows the full view of a push message whose fields are kept in the "fireBaseNotification"
 * preferences, and sends the action button to a screen of the main LinphoneActivity. onCreate
 * cancels the app's notifications and reads the stored fields into instance fields. When
 * hasClickAction is "yes" it marks the message read, reports the open through NotiStatusTask and
 * resets the stored copy. It then fills the subtitle, body, image and button label from those
 * fields. onClick matches the lowercased action text against keywords, and the first match decides
 * the target screen.
 */
package org.lanvolia.firebase_notications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;

import app.rates.CountryNameResolver;

import api.ApiClient;

import session.UserSession;

import java.io.IOException;
import java.util.HashMap;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.utils.LanvoliaBaseActivity;

/**
 * Every view and message field is set in onCreate, and onClick depends on those fields being set.
 */
@Keep
public class Display_Noti_Click_Activity extends LanvoliaBaseActivity implements View.OnClickListener {
    TextView notificationSubTitle;
    TextView notificationBody;

    ImageView notificationImage;

    String hasClickAction;
    /**
     * These initial values are replaced in onCreate; a missing "messsageBtnAction" key becomes
     * "Close", not "Continue".
     */
    String messageTitle, messageSubTitle, messageTxt, messsageImgId, messsageImgUrl, messsageBtnAction = "Continue", view_msg_name = "View Message", notificationId;
    TextView buttonAction;
    LinearLayout goBack;
    /**
     * Sentinel stored in place of absent or cleared message fields; the code tests for it with
     * equals, so case matters.
     */
    public static final String DEFAULT = "N/A";
    boolean isNewPaymentUI;

    // Reports to the server that the notification was opened
    public class NotiStatusTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        String username,apoint,notiId,apiDomain;

        public NotiStatusTask(Activity context, String username,String apoint, String notiid,String apiDomain) {
            this.activity = context;
            this.username=username;
            this.apoint=apoint;
            this.notiId=notiid;
            this.apiDomain=apiDomain;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient client = new ApiClient();
            try {
                client.sendRequest(this.apiDomain, new HashMap<String, String>() {
                    {
                        put("method", "notistatus");
                        put("returnformat", "json");
                        put("username", username);
                        put("apoint", apoint);
                        put("notiid", notiId);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {

        // The back control returns to the dialer of the main activity and then closes this screen.
        if (v.getId() == R.id.goBack) {
            LinphoneActivity.instance().displayDialer();
            finish();
        } else if (v.getId() == R.id.buttonAction) {

            if (messsageBtnAction.toLowerCase().contains("http")) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(messsageBtnAction));
                try {
                    // If no app handles the URL, the exception is printed and this screen stays
                    // open, since this branch never calls finish.
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }else if(messsageBtnAction.toLowerCase().contains("payment") || messsageBtnAction.toLowerCase().contains("add credit")){

                // The payment dialog opens over the main activity for account 0; setupViews is
                // called only after showPaymentDialog.
                PaymentLauncher fragment=new PaymentLauncher();
                fragment.showPaymentDialog(LinphoneActivity.instance(), UserSession.getInstance().getAccountUsername(0),"no");
                fragment.setupViews();
                finish();
            }
            else if (messsageBtnAction.toLowerCase().contains("share lanvolia") || messsageBtnAction.toLowerCase().contains("invite your friend")) {

                LinphoneActivity.instance().displayInviteFriends();
                finish();

            } else if (messsageBtnAction.toLowerCase().contains("transfer")) {

                LinphoneActivity.instance().displayTransfer("");
                finish();

            } else if (messsageBtnAction.toLowerCase().contains("playstore") || messsageBtnAction.toLowerCase().contains("rate us")) {

                // Tries the store app through the market scheme first, and on any exception falls
                // back to the web store page; neither path closes this screen.
                Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(marketIntent);
                } catch (Exception ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            } else if (messsageBtnAction.toLowerCase().contains("call rate")) {

                // Sets both call-rate values to "N/A" before the rates screen opens.
                SharedPreferences sharedpref = getSharedPreferences("new_rate_amount", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();
                editor.putString("isoAmount", DEFAULT);
                editor.putString("LocalCoun", "N/A");
                editor.apply();

                LinphoneActivity.instance().displayCallRates();
                finish();
            }
            else if (messsageBtnAction.toLowerCase().contains("support") || messsageBtnAction.toLowerCase().contains("contact us")) {

                // Sets "displayNewChat" to "no" before the support tickets screen opens with a
                // fixed message.
                SharedPreferences sharedpref2 = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
                SharedPreferences.Editor editor2 = sharedpref2.edit();
                editor2.putString("displayNewChat", "no");
                editor2.apply();

                LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
                finish();
            } else if (messsageBtnAction.toLowerCase().contains("continue")) {
                LinphoneActivity.instance().displayDialer();
                finish();

            } else {
                LinphoneActivity.instance().displayDialer();
                finish();
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.display_fb_notification);

        isNewPaymentUI = getIntent().getBooleanExtra("IS_NEW_PAYMENT_UI", false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one that was
        // tapped.
        notificationManager.cancelAll();

        SharedPreferences sharedpref2 = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        // Each read falls back to a default when its key is missing: "N/A" for content, "Close"
        // for the action, "View Message" for the label, "no_id" for the id.
        hasClickAction = sharedpref2.getString("hasClickAction", DEFAULT);
        messageTxt = sharedpref2.getString("messsage", DEFAULT);
        messageTitle = sharedpref2.getString("messsageTitle", DEFAULT);
        messageSubTitle = sharedpref2.getString("messsageLable", DEFAULT);
        messsageImgId = sharedpref2.getString("messsageImgId", DEFAULT);
        messsageImgUrl = sharedpref2.getString("messsageImgUrl", DEFAULT);
        messsageBtnAction = sharedpref2.getString("messsageBtnAction", "Close");
        view_msg_name = sharedpref2.getString("view_msg_name", "View Message");
        notificationId = sharedpref2.getString("notificationId", "no_id");

        // The read, report and reset happen only on "yes"; once the values are reset to "no", a
        // later launch skips this block and shows the "N/A" defaults.
        if(hasClickAction.equals("yes")){
            CountryNameResolver resolver = new CountryNameResolver(this);
            resolver.markTicketRead(notificationId);

            SharedPreferences sharedpref9 = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
            // The stored API domain is used when present, otherwise the fixed fallback host.
            String apiDomainName = sharedpref9.getString("apiDomainName", "rest.callservice.example");

            // The open is reported with the "direct_noti_clicked" access point; execute runs
            // doInBackground off the main thread, so onCreate does not wait for the request.
            NotiStatusTask statusTask=new NotiStatusTask(this, UserSession.getInstance().getAccountUsername(0),"direct_noti_clicked",notificationId,apiDomainName);
            statusTask.execute();

            // The notification has been consumed, so clear the stored copy
            SharedPreferences.Editor editor=sharedpref2.edit();
            // The instance fields were read above, so the screen still shows this message after
            // the stored values are reset.
            editor.putString("displayMsgDialog","no");
            editor.putString("hasClickAction","no");
            editor.putString("messsage","N/A");
            editor.putString("messsageTitle","N/A");
            editor.putString("messsageLable","N/A");
            editor.putString("messsageImgId","N/A");
            editor.putString("messsageImgUrl","N/A");
            editor.putString("messsageBtnAction","Close");
            editor.putString("view_msg_name","View Message");
            editor.putString("notificationId","no_id");
            editor.apply();

        }

        goBack = findViewById(R.id.goBack);
        goBack.setOnClickListener(this);

        notificationSubTitle = (TextView) findViewById(R.id.notificationSubTitle);

        // A missing subtitle ("N/A") is replaced by fixed text; any other value is rendered as
        // HTML.
        if (messageSubTitle.equals(DEFAULT)) {
            notificationSubTitle.setText(Html.fromHtml("Example Telecom"));
        } else {
            notificationSubTitle.setText(Html.fromHtml(messageSubTitle));
        }

        notificationBody = (TextView) findViewById(R.id.notificationBody);
        // The body is shown without a fallback, so a missing message shows the literal "N/A".
        notificationBody.setText(Html.fromHtml(messageTxt));

        notificationImage = (ImageView) findViewById(R.id.notificationImage);

        // Any URL containing "http" is loaded remotely, with the loading animation as a thumbnail;
        // otherwise the bundled default image is shown through the same pipeline.
        if (messsageImgUrl.contains("http")) {
            Glide.with(this)
                    .load(messsageImgUrl)
                    .thumbnail(Glide.with(this).load(R.drawable.loading_gif_notication).centerCrop())
                    .centerCrop()
                    .into(notificationImage);
        } else {

            Glide.with(this)
                    .load(R.drawable.default_noti_img2)
                    .thumbnail(Glide.with(this).load(R.drawable.loading_gif_notication).centerCrop())
                    .centerCrop()
                    .into(notificationImage);
        }

        buttonAction = (TextView) findViewById(R.id.buttonAction);
        buttonAction.setOnClickListener(this);

        // URL actions get the label "Check More", and "default", "n/a" (in any case) or empty text
        // gets "Close". Any other text is used as the label itself, so "Rate Us" appears as
        // written and onClick sends it to the store.
        if (messsageBtnAction.contains("http")) {
            buttonAction.setText(Html.fromHtml("Check More"));
        } else if (messsageBtnAction.toLowerCase().contains("default") || messsageBtnAction.toLowerCase().contains("n/a") || messsageBtnAction.toLowerCase().isEmpty()) {
            buttonAction.setText(Html.fromHtml("Close"));

        } else {
            buttonAction.setText(Html.fromHtml(messsageBtnAction));
        }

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
