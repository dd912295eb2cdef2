/*
 * Shows a popup with an HTML message, a remote image and an action button whose label also decides
 * what a tap does. init stores the inputs and builds a dialog that cannot be cancelled. showPopup
 * fills in the views and displays the dialog, so init must run first. Both buttons end by writing
 * "0" to popupmessage in the SaveUserDetails preferences and then dismissing.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Locale;

import app.signup.SignInFragment;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

public class PopupDialog {
  private Dialog dialog;
  private SignInFragment callback;
  private String message;
  private String responseText;
  private String imageUrl;
  private Context context;

  public void showPopup() {

    TextView message = dialog.findViewById(R.id.message);
    ImageView popupImage = dialog.findViewById(R.id.popupImage);
    TextView responseButton = dialog.findViewById(R.id.responseButton);
    TextView continueButton = dialog.findViewById(R.id.continueBtn);

    message.setText(Html.fromHtml(this.message));
    // If the response label is already continue, in any letter case, the separate continue button
    // is hidden. Any other label shows both buttons.
    if (responseText.toLowerCase(Locale.ROOT).equals("continue")) {
      continueButton.setVisibility(View.GONE);
    } else {
      continueButton.setVisibility(View.VISIBLE);
    }
    responseButton.setText(Html.fromHtml(responseText));

    // A loading animation shows as a thumbnail until the image arrives, and both are
    // center-cropped into the view.
    Glide.with(context)
        .load(imageUrl)
        .thumbnail(Glide.with(context).load(R.drawable.loading_gif_pop_up).centerCrop())
        .centerCrop()
        .into(popupImage);

    dialog.show();

    responseButton.setOnClickListener(this::onResponseClick);
    continueButton.setOnClickListener(this::onContinueClick);
  }

  public void init(Context context, String imageUrl, String message, String responseText,
      SignInFragment callback) {
    this.context = context;
    this.imageUrl = imageUrl;
    this.message = message;
    this.responseText = responseText;
    this.callback = callback;

    Dialog dialog = new Dialog(context);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.login_pop_up);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);

    setDialog(dialog);
  }

  private void onResponseClick(View view) {
    // Labels are checked in order. Anything containing http, in any letter case, is opened as a
    // link; the other labels must match exactly, including case.
    if (responseText.toLowerCase().contains("http")) {
      context.startActivity(
          new Intent(Intent.ACTION_VIEW).setData(Uri.parse(responseText)));
    } else if (responseText.equals("Rate on Playstore") || responseText.equals("Rate us")) {
      //go to google play
      Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
      goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
          Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
          Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      // Starting the store intent fails when no app handles market links, so the web store page is
      // opened instead.
      try {
        context.startActivity(goToMarket);
      } catch (Exception e) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
      }
    } else if (responseText.equals("Contact us") || responseText.equals("Support")) {
      // The contact and support labels hand off to the sign-in screen passed to init, so callback
      // has to be set for these labels.
      callback.fetchInitUrl();
    } else if (responseText.equals("Check call rates")) {
      SharedPreferences.Editor new_rates_editor = context
          .getSharedPreferences("new_rate_amount", Context.MODE_PRIVATE).edit();
      // Both rate keys are reset to N/A before the call-rates screen opens.
      new_rates_editor.putString("isoAmount", "N/A");
      new_rates_editor.putString("LocalCoun", "N/A");
      new_rates_editor.apply();
      AssistantActivity.getInstance().showCallRates();
    }
    // This runs after every branch, including labels that match nothing, so any tap on this button
    // sets popupmessage to "0".
    SharedPreferences.Editor saveInfo = context
        .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
    saveInfo.putString("popupmessage", "0");
    saveInfo.apply();
    dialog.dismiss();
  }

  private void onContinueClick(View view) {
    SharedPreferences.Editor saveInfo = context
        .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
    saveInfo.putString("popupmessage", "0");
    saveInfo.apply();

    dialog.dismiss();
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }

}
