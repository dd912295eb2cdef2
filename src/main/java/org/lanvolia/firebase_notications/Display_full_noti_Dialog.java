/*
 * Shows one notification in a full-screen dialog and wires up its back and action controls.
 * customDialogMsg must run before buttonClick: it stores the notification fields and builds the
 * dialog, and buttonClick then fills the views, attaches the listeners and shows the dialog. When
 * the read status is "no", buttonClick marks the notification read locally and starts
 * NotificationStatusTask, which reports the click to the server in the background. The action
 * button's text chooses what a tap does, from opening a link to opening screens of
 * LinphoneActivity, by matching lower-cased keywords.
 */
package org.lanvolia.firebase_notications;

import app.rates.CountryNameResolver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;

import session.UserSession;

import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.PaymentLauncher;

@Keep
public class Display_full_noti_Dialog {

    TextView notificationBody,notificationSubTitle,buttonAction;
    ImageView notificationImage;
    Activity context;
    Dialog dlg;
    /**
     * Set only by customDialogMsg. buttonClick calls methods on every one of these strings without
     * a null check, so a null value makes it throw NullPointerException.
     */
    String nSubTitle,nBody,nImageUrl,nButtonAction,nNotificationId,nReadstatus,clickLocation;
    LinearLayout goBack;
    boolean isNewPaymentUI;

    /**
     * Precondition: customDialogMsg has already run, because dlg and all the notification fields
     * are read here. Each call attaches fresh listeners and shows the dialog again.
     */
    public void buttonClick() {

        // The match is exact and case-sensitive, so only "no" triggers the local read mark and the
        // server update; "No" or "NO" does not.
        if (nReadstatus.equals("no")){
            CountryNameResolver dBp = new CountryNameResolver(context);
            dBp.markTicketRead(nNotificationId);
            //Update notification readstatus in server
            SharedPreferences SaveUserDetails = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            // When the apiDomainName key is unset, the built-in default domain is used.
            String apiDomain = SaveUserDetails.getString("apiDomainName", "rest.vnserv.com");
            // All spaces are removed from the id before it is sent, so "12 34" becomes "1234". The
            // username comes from account index 0. execute() runs the request off the main thread,
            // and the dialog opens without waiting for it.
            new NotificationStatusTask(context, UserSession.getInstance().getAccountUsername(0),clickLocation,nNotificationId.replaceAll(" ",""),apiDomain).execute();
        }

        goBack = (LinearLayout) dlg.findViewById(R.id.goBack);
        notificationSubTitle = (TextView) dlg.findViewById(R.id.notificationSubTitle);
        // The placeholder "N/A" is replaced by a fixed caption. Any other subtitle is rendered as
        // HTML, like the body below.
        if (nSubTitle.equals("N/A")){
            notificationSubTitle.setText(Html.fromHtml("Lanvolia Networks"));
        }else{
            notificationSubTitle.setText(Html.fromHtml(nSubTitle));
        }

        notificationBody = (TextView) dlg.findViewById(R.id.notificationBody);
        notificationBody.setText(Html.fromHtml(nBody));

        //Find the notification ImageView by its id
        notificationImage = (ImageView) dlg.findViewById(R.id.notificationImage);
        // Loads image from url's
        if(nImageUrl.contains("http")) {
            // Any URL containing "http", which includes https, is loaded with an animated loading
            // image as its thumbnail. Every other value falls back to a bundled default picture.
            Glide.with(context).load(nImageUrl)
                    .thumbnail(Glide.with(context).load(R.drawable.loading_gif_notication).centerCrop())
                    .centerCrop()
                    .into(notificationImage);
        }else{
            Glide.with(context).load(R.drawable.default_noti_img2)
                    .thumbnail(Glide.with(context).load(R.drawable.loading_gif_notication).centerCrop())
                    .centerCrop()
                    .into(notificationImage);
        }

        buttonAction = (TextView) dlg.findViewById(R.id.buttonAction);
        // Label rules: a link shows "Check More"; text containing "default" or "n/a" in any case,
        // or empty text, shows "Close"; anything else is shown as given. For example, "Add Credit"
        // is shown unchanged and "DEFAULT" becomes "Close".
        if(nButtonAction.contains("http")) {
            buttonAction.setText("Check More");
        }else{
            if (nButtonAction.toLowerCase().contains("default") || nButtonAction.toLowerCase().contains("n/a") ||  nButtonAction.toLowerCase().isEmpty() ){
                buttonAction.setText("Close");
            }else{
                buttonAction.setText(nButtonAction);
            }
        }

        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An unread notification has just been marked read, so the views in
                // LinphoneActivity are refreshed before closing. Already-read ones just close.
                if (nReadstatus.equals("no")) {
                    //Update notification alert
                    LinphoneActivity.instance().refreshNotificationViews();
                    dlg.dismiss();
                }else{
                    dlg.dismiss();
                }
            }
        });

        buttonAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Keywords are checked in this order and the first match wins. For example,
                // "Transfer payment" opens the payment dialog, because "payment" is tested before
                // "transfer".
                if (nButtonAction.toLowerCase().contains("http")) {
                    // The link opens through ACTION_VIEW and the dialog stays open behind it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(nButtonAction)));
                }else{
                    if (nButtonAction.toLowerCase().contains("payment") || nButtonAction.toLowerCase().contains("add credit")) {
                        PaymentLauncher paymentFragment2 = new PaymentLauncher();
                        // setupViews is called only after showPaymentDialog has received the
                        // context and the username.
                        paymentFragment2.showPaymentDialog(context, UserSession.getInstance().getAccountUsername(0),"no");
                        paymentFragment2.setupViews();
                        dlg.dismiss();
                    }else{
                        if (nButtonAction.toLowerCase().contains("share lanvolia") || nButtonAction.toLowerCase().contains("invite your friend")) {
                            LinphoneActivity.instance().displayInviteFriends();
                            dlg.dismiss();
                        }else{
                            if (nButtonAction.toLowerCase().contains("transfer")) {
                                LinphoneActivity.instance().displayTransfer("");
                                dlg.dismiss();
                            }else{
                                if (nButtonAction.toLowerCase().contains("playstore") || nButtonAction.toLowerCase().contains("rate us")) {

                                   String um = "market://details?id=" + context.getPackageName();

                                   Uri uri = Uri.parse(um);
                                   Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                   // NO_HISTORY keeps the store screen off the back stack.
                                   // MULTIPLE_TASK and NEW_DOCUMENT open it as a separate task.
                                   goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                           Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                           Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                                   // If launching the market intent throws, for example when no
                                   // app handles market: links, the same listing opens as a web
                                   // page instead.
                                   try {
                                       context.startActivity(goToMarket);
                                   } catch (Exception e) {
                                       final String googlePlayUrl = "http://play.google.com/store/apps/details?id=";
                                       context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl + context.getPackageName())));
                                   }
                                }else{
                                    if (nButtonAction.toLowerCase().contains("call rate")) {
                                        // isoAmount and LocalCoun are reset to "N/A" before the
                                        // call rates screen opens.
                                        SharedPreferences.Editor isoAmount = context.getSharedPreferences("new_rate_amount", Context.MODE_PRIVATE).edit();
                                        isoAmount.putString("isoAmount","N/A");
                                        isoAmount.putString("LocalCoun","N/A");
                                        isoAmount.apply();
                                        LinphoneActivity.instance().displayCallRates();
                                        dlg.dismiss();
                                    }else{
                                        if (nButtonAction.toLowerCase().contains("support") || nButtonAction.toLowerCase().contains("contact us")) {
                                            // displayNewChat is set to "no" before the support
                                            // tickets screen opens.
                                            SharedPreferences.Editor spe = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE).edit();
                                            spe.putString("displayNewChat", "no");
                                            spe.apply();
                                            LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
                                            dlg.dismiss();
                                        }else{
                                            if (nButtonAction.toLowerCase().contains("continue")) {
                                                LinphoneActivity.instance().displayDialer();
                                                dlg.dismiss();
                                            }else{
                                                // No keyword matched; this covers the "Close" cases.
                                                // It behaves like the back control.
                                                if (nReadstatus.equals("no")) {
                                                    LinphoneActivity.instance().refreshNotificationViews();
                                                    dlg.dismiss();
                                                }else{
                                                    dlg.dismiss();
                                                }
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }
                }

            }
        });
        // The dialog is shown only after every view is filled and both listeners are attached.
        dlg.show();
    }

    /**
     * Reports one notification click to the server. It keeps its own copies of the values, so it
     * does not depend on the dialog's fields after it starts.
     */
    public class NotificationStatusTask extends AsyncTask<Void, Void, Void> {

        Activity context;
        String userName,clickLocation,notificationId,apiDomain;

        public NotificationStatusTask(Activity context, String userName , String clickLocation,String notificationId,String apiDomain) {
            this.context = context;
            this.userName = userName;
            this.clickLocation = clickLocation;
            this.notificationId = notificationId;
            this.apiDomain = apiDomain;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            try {
                // The request parameters are: method notistatus, JSON return format, the username,
                // the click location and the notification id, sent to the configured domain.
                client.sendRequest(apiDomain,new HashMap<String, String>() {{
                    put("method", "notistatus");
                    put("returnformat", "json");
                    put("username", userName );
                    put("apoint" , clickLocation);
                    put("notiid" , notificationId);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Stores every argument in a field and builds the dialog: no title bar, full screen, filled
     * with display_fb_notification. It does not show the dialog; buttonClick does that.
     */
    public void customDialogMsg(Activity context, String nSubTitle, String nBody, String nImageUrl,String nButtonAction,String nNotificationId,String nReadstatus,String clickLocation,boolean isNewPaymentUI) {
        this.context = context;
        this.nSubTitle = nSubTitle;
        this.nBody = nBody;
        this.nImageUrl = nImageUrl;
        this.nButtonAction = nButtonAction;
        this.nNotificationId = nNotificationId;
        this.nReadstatus = nReadstatus;
        this.clickLocation = clickLocation;
        this.isNewPaymentUI = isNewPaymentUI;

        // Dialog box parameters
        Dialog dlg = new Dialog(context,R.style.FullScreenNotificationDialogTheme);
        // Set Xml file
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must contain goBack, notificationSubTitle, notificationBody,
        // notificationImage and buttonAction, because buttonClick looks up each of these ids.
        dlg.setContentView(R.layout.display_fb_notification);
        dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        getDialog(dlg);
    }

    /**
     * Stores the dialog in the field that buttonClick and both listeners use. This is how the
     * local dialog built in customDialogMsg reaches them.
     */
    public Dialog getDialog(Dialog dlg) {
        this.dlg = dlg;
        return dlg;
    }
}
