/*
 * Explains why the app needs one of several permissions and, on confirmation, starts the matching
 * request. create builds the dialog and stores the permission type. show picks the icon and text
 * for that type, wires the buttons and displays the dialog, so create must run first. Most
 * requests go through the static LinphoneActivity instance. SMS is requested here directly, and
 * the contacts type records an upload choice instead.
 */
package ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class PermissionDialog {
  Dialog dialog;
  Activity activity;
  String permissionType;

  public void show() {


    TextView permissionIcon = dialog.findViewById(R.id.permission_icon);
    TextView description = dialog.findViewById(R.id.textView2);
    TextView headingText = dialog.findViewById(R.id.heading_text);
    LinearLayout btnLayout = dialog.findViewById(R.id.btn_layout);
    RelativeLayout mainImageLayout = dialog.findViewById(R.id.layout_image);
    // The heading starts hidden, and only the contacts type shows it.
    headingText.setVisibility(View.GONE);

    // Types must match exactly: sms, audio, contacts, phone or bluetooth. Any other value keeps
    // the layout's own icon and text.
    if (permissionType.equals("sms")) {
      permissionIcon.setBackgroundResource(R.drawable.sms_p);
      description.setText(
          "Please allow Lanvolia to access SMS messages in order to detect verification code " +
              "automatically" + " to verify your number");
    } else if (permissionType.equals("audio")) {
      permissionIcon.setBackgroundResource(R.drawable.mphone_p);
      description.setText("It's a must to enable microphone permissions(Audio record permissions)" +
          "to hear voice during calls");
    } else if (permissionType.equals("contacts")) {
      permissionIcon.setBackgroundResource(R.drawable.contact_p);
      headingText.setVisibility(View.VISIBLE);
      // Contacts also hides the large image area and right-aligns the buttons.
      mainImageLayout.setVisibility(View.GONE);
      btnLayout.setGravity(Gravity.RIGHT);
      headingText.setText("Upload contacts to the Lanvolia Server ?");
      description.setText(
          "Please allow Lanvolia to access and sync contacts with your address book. It will enable" +
              " you to find contacts who use Lanvolia. Your contacts will be stored safely on the " +
              "Lanvolia server.");
    } else if (permissionType.equals("phone")) {
      permissionIcon.setBackgroundResource(R.drawable.phone_p);
      description.setText(
          "Enabling Phone state permission helps Lanvolia to directly integrate with your default " +
              "dialer.");
    } else if (permissionType.equals("bluetooth")) {
      permissionIcon.setBackgroundResource(R.drawable.bluetooth_img);
      description.setText(
          "Enabling Bluetooth permission helps Lanvolia to directly integrate with your connected " +
              "bluetooth" + " devices.");
    }

    TextView notNowButton = dialog.findViewById(R.id.not_now_btn);
    // The not-now button is made visible and relabelled only for contacts. Other types keep
    // whatever visibility the layout gives it.
    if (permissionType.equals("contacts")) {
      notNowButton.setVisibility(View.VISIBLE);
      notNowButton.setText("NO");
    }
    notNowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Declining contacts still calls handleContactsUploadChoice, but without writing the
        // upload preference.
        if (permissionType.equals("contacts")) {
          LinphoneActivity.instance().handleContactsUploadChoice();

        }
        dialog.dismiss();
      }
    });

    TextView continueButton = dialog.findViewById(R.id.continue_btn);
    if (permissionType.equals("contacts")) {
      continueButton.setText("UPLOAD");
    }
    continueButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With an unknown type no branch runs, and this button leaves the dialog open.
        if (permissionType.equals("sms")) {
          requestPermissionsTextNew();
          dialog.dismiss();
        } else if (permissionType.equals("audio")) {
          LinphoneActivity.instance().requestRecordAudioPermission();
          dialog.dismiss();
        } else if (permissionType.equals("contacts")) {
          // This is the only difference from NO: isContactUpload is stored as true before the same
          // handler runs. apply updates the in-memory preferences at once, so a read inside that
          // handler already sees the new value.
          SharedPreferences settings =
              activity.getSharedPreferences("CONTACT_UPLOAD_PREF", Context.MODE_PRIVATE);
          settings.edit().putBoolean("isContactUpload", true).apply();
          LinphoneActivity.instance().handleContactsUploadChoice();
          dialog.dismiss();
        } else if (permissionType.equals("phone")) {
          LinphoneActivity.instance().requestPhoneStatePermission();
          dialog.dismiss();
        } else if (permissionType.equals("bluetooth")) {
          LinphoneActivity.instance().requestBluetoothPermission();
          dialog.dismiss();
        }
      }
    });
    dialog.show();
  }

  public void create(Activity activity, String str) {
    this.activity = activity;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.permission_dialog_layoyt);
    // Only outside touches are blocked. The back key can still cancel, and then neither click
    // handler runs.
    dialog.setCanceledOnTouchOutside(false);
    permissionType = str;
    setDialog(dialog);
  }

  private void requestPermissionsTextNew() {
    // 202 is the request code that comes back with the result in the activity's permission result
    // callback.
    ActivityCompat.requestPermissions(activity,
        new String[]{Manifest.permission.READ_SMS}, 202);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }
}
