/*
 * Shows a non-cancelable notice from blocked_ip_dialog and keeps
 * LinphoneActivity.blockedIpDialogShown in step with it. create sets the flag to true. show wires
 * the OK button, which clears the flag before dismissing.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class BlockedIpDialog {
    Context context;
    Dialog dialog;

    public void show() {

        TextView ok =  dialog.findViewById(R.id.txt_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinphoneActivity.blockedIpDialogShown = false;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void create(Context context,String message) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.blocked_ip_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The flag is set at creation rather than at show, so it is true from create onward even
        // if show is never called. Only the OK handler resets it.
        LinphoneActivity.blockedIpDialogShown = true;
        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }
}
