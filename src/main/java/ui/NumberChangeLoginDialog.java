/*
 * Asks the user to confirm a phone number before a code is sent or a call is made. create stores
 * the number and the flow name and builds the dialog. show fills in the text and wires both
 * buttons, so create must run first.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

public class NumberChangeLoginDialog {

  private Dialog dialog;
  Activity activity;
  private String phoneNumber, flow;

  public void show() {
    TextView txtNumber = dialog.findViewById(R.id.textView2);
    // The stored number is printed as given, right after a literal plus sign.
    txtNumber.setText(
        "We will send a verification code or make call to +" + phoneNumber);

    TextView notNowButton = dialog.findViewById(R.id.not_now_btn);
    notNowButton.setOnClickListener(this::onNotNowClick);

    TextView continueButton = dialog.findViewById(R.id.continue_btn);
    continueButton.setOnClickListener(this::onContinueClick);
    dialog.show();
  }

  private void onNotNowClick(View v) {
    dialog.dismiss();
  }

  private void onContinueClick(View v) {
    // Only the login and signup flows go on to the incoming-call step. Any other flow value just
    // closes the dialog.
    if (flow.equals("login") || flow.equals("signup")) {
      AssistantActivity.getInstance().showIncomingCall();
    }
    dialog.dismiss();
  }

  public void create(Activity activity, String numberString, String from) {
    this.activity = activity;
    phoneNumber = numberString;
    flow = from;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.number_change_login_layout);
    // Only outside touches are ignored, so the back key can still cancel without either button
    // running.
    dialog.setCanceledOnTouchOutside(false);
    setDialog(dialog);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }

}
