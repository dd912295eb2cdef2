/*
 * Lets the user choose SMS or WhatsApp for receiving a verification code, and passes the choice on
 * to the signup or sign-in screen. create stores the context, the flow flag and the number, and
 * builds a dialog that cannot be cancelled. show takes which channel to offer, fills in the text
 * and wires the buttons, so create must run first. Both screens are reached through their static
 * instance fields.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.signup.AccountDetailsFragment;
import app.signup.SignInFragment;

import org.lanvolia.R;

public class WhatsAppVerifyDialog {
  Dialog dialog;
  Context context;
  boolean isWhatsAppFlow;
  String phoneNumber;

  public void show(String frag) {
    TextView sendSMS = dialog.findViewById(R.id.btnTextSendSMS);
    TextView sendWhatsapp = dialog.findViewById(R.id.btnSendToWhatsapp);
    TextView orText = dialog.findViewById(R.id.txt_or);
    TextView descriptionText = dialog.findViewById(R.id.description);
    TextView changeNumber = dialog.findViewById(R.id.userNumTxt);
    AppCompatImageView closeBtn = dialog.findViewById(R.id.btn_close);

    // The number is printed after a literal plus sign. The whole line is clickable, and tapping it
    // only dismisses the dialog.
    changeNumber.setText(Html.fromHtml("Lanvolia will send you a verification code on +" + phoneNumber
        + ". <font color=#119CEC>Change the number?</font>"));

    // "sms" keeps only the SMS button, and "whatsapp" or the spelling "whatspp" keeps only
    // WhatsApp. Any other value keeps both buttons, the "or" text and the layout's own
    // description.
    if (frag.equals("sms")) {
      orText.setVisibility(View.GONE);
      sendWhatsapp.setVisibility(View.GONE);
      descriptionText.setText(
          "By selecting Send to Sms option, you'll receive the verfication sms to the entered " +
              "number");
    } else if (frag.equals("whatspp") || frag.equals("whatsapp")) {
      orText.setVisibility(View.GONE);
      sendSMS.setVisibility(View.GONE);
      descriptionText.setText(
          "By selecting Send to WhatsApp, you are authorising to deliver messages to you over " +
              "WhatsApp");
    }

    changeNumber.setOnClickListener(this::onChangeNumberClick);
    sendSMS.setOnClickListener(this::onSmsClick);
    sendWhatsapp.setOnClickListener(this::onWhatsAppClick);
    closeBtn.setOnClickListener(this::onCloseClick);

    dialog.show();
  }

  private void onChangeNumberClick(View view) {
    dialog.dismiss();
  }

  private void onSmsClick(View view) {
    //send to sms
    try {
      // The flag picks where the choice goes. When true, it goes to AccountDetailsFragment with
      // false meaning SMS; when false, it goes to SignInFragment.
      if (isWhatsAppFlow) {
        AccountDetailsFragment.currentInstance.startSmsCheck(context, false);
      } else {
        SignInFragment.instance.markRegistered(context, false);
      }
    } catch (NullPointerException exception) {
    }
    // If a static instance is null, the exception is thrown inside the try and caught. The dialog
    // still closes, but no request is made.
    dialog.dismiss();
  }

  private void onWhatsAppClick(View view) {
    //send to whats app
    try {
      if (isWhatsAppFlow) {
        // The target is chosen the same way as for SMS, with true selecting WhatsApp on the
        // account-details path.
        AccountDetailsFragment.currentInstance.startSmsCheck(context, true);
      } else {
        SignInFragment.instance.startWhatsAppVerify();
      }
    } catch (NullPointerException exception) {
    }
    dialog.dismiss();
  }

  private void onCloseClick(View view) {
    dialog.dismiss();
  }

  public void create(Context context, boolean isWhatsAppFlow, String phoneNumber) {
    this.context = context;
    this.isWhatsAppFlow = isWhatsAppFlow;
    this.phoneNumber = phoneNumber;

    Dialog dialog = new Dialog(context);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.whatsapp_verify_dialog);
    dialog.setCanceledOnTouchOutside(false);
    // The back key and outside touches are blocked, so the close button, the number line and the
    // send buttons are the only exits.
    dialog.setCancelable(false);
    setDialog(dialog);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }

}
