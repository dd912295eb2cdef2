/*
 * Shows a notice that the network cannot be reached, and tracks whether it is on screen in the
 * static LinphoneActivity.isNetworkDialogShowing flag. create builds the dialog and sets the flag;
 * show wires the OK button and displays the dialog, so create must run first.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class NetworkUnreachableDialog {
  Dialog dialog;
  Context context;

  public void show() {
    TextView okBtn = dialog.findViewById(R.id.txt_ok);
    okBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // OK is the only way out, because create turns off the back key and outside touches. That
        // makes this the one place where the flag is set back to false.
        LinphoneActivity.isNetworkDialogShowing = false;
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  public void create(Context context, String str) {
    this.context = context;
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.network_unreachable_dialog);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setCancelable(false);
    // The flag becomes true as soon as the dialog is built, before show is called.
    LinphoneActivity.isNetworkDialogShowing = true;
    setDialog(dialog);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }

}
