/*
 * Shows a prompt with three texts supplied by the caller and a single button that closes it.
 * create builds the dialog, and both setTexts and show read it, so they must be called after
 * create.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

public class PermissionEnableDialog {

  Dialog dialog;

  Context context;

  public void show() {
    TextView neverButton = dialog.findViewById(R.id.neverDone);
    neverButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  public void create(Context context) {
    this.context = context;
    Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.permission_enable);
    // Nothing here limits cancelling, so both the back key and outside touches also close this
    // dialog.
    setDialog(dialog);
  }

  /**
   * The arguments go, in order, to the heading, footer and second heading views. They update the
   * views whether the dialog is already showing or not.
   */
  public void setTexts(String str, String str2, String str3) {
    TextView headingTxt = dialog.findViewById(R.id.headingTxt);
    headingTxt.setText(str);
    TextView footerTxt = dialog.findViewById(R.id.footerTxt);
    footerTxt.setText(str2);
    TextView headingTxt1 = dialog.findViewById(R.id.headingTxt1);
    headingTxt1.setText(str3);
  }

  public Dialog setDialog(Dialog dialog) {
    this.dialog = dialog;
    return dialog;
  }
}
