/*
 * Shows a warning before a phone number change and, on confirmation, asks the change-phone screen
 * to request SMS verification. create builds the dialog and stores a change type. show restyles
 * the layout for that type, wires the buttons and displays the dialog, so create must run first.
 * The confirm path reaches the screen through its static instance field, not through a reference
 * held here.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.lanvolia.R;
import org.lanvolia.settings_new.ChangePhoneEnterFragment;

public class NumberChangeWarningDialog {

  Dialog dialog;
  Activity activity;
  String changeType;

  public void show() {
    TextView permissionIcon = dialog.findViewById(R.id.permission_icon);
    TextView description = dialog.findViewById(R.id.textView2);
    TextView headingText = dialog.findViewById(R.id.heading_text);
    LinearLayout btnLayout = dialog.findViewById(R.id.btn_layout);

    // Only the number_change type swaps in the contacts icon and heading and right-aligns the
    // buttons. Any other value leaves the layout as inflated.
    if (changeType.equals("number_change")) {
      permissionIcon.setBackgroundResource(R.drawable.contact_p);
      headingText.setVisibility(View.VISIBLE);
      btnLayout.setGravity(Gravity.RIGHT);
      headingText.setText("Upload contacts to the Lanvolia Server ?");
      description.setText(
          "Please allow Lanvolia to access and sync contacts with your address book. It will enable" +
              " you to find contacts who use Lanvolia. You contacts will be stored safely on the " +
              "Lanvolia server.");
    }

    TextView notNowButton = dialog.findViewById(R.id.not_now_btn);
    notNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    TextView continueButton = dialog.findViewById(R.id.continue_btn);
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The static instance can be null. In that case the request is skipped, but the dialog
        // still closes.
        ChangePhoneEnterFragment fragment = ChangePhoneEnterFragment.instance;
        if (fragment != null) {
          fragment.requestSmsVerification();
        }
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  public void create(Activity activity, String str) {
    this.activity = activity;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.number_change_warning_layout);
    // Outside touches are ignored, but the back key can still cancel the dialog.
    dialog.setCanceledOnTouchOutside(false);
    changeType = str;
    setDialog(dialog);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }

}
