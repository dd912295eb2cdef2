/*
 * Shows the CVC hint popup from payment_cvc_hint, whose updateTxt button only dismisses it. create
 * leaves the platform's default cancel behaviour in place, so the back key and outside taps also
 * close it.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

public class CvcHintDialog {
    Context context;
    Dialog dialog;

    public void show() {

        TextView okhint = dialog.findViewById(R.id.updateTxt);
        okhint.setOnClickListener(new View.OnClickListener() {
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
        dialog.setContentView(R.layout.payment_cvc_hint);
        setDialog(dialog);
    }

    /**
     * Stores the dialog for show and returns the same object.
     */
    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }
}
