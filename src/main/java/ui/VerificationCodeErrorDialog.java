/*
 * Shows a non-cancelable popup from verification_code_error_dialog that only its OK button closes.
 * create builds the Dialog and must come before show, which wires OK to dismiss.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

public class VerificationCodeErrorDialog {

    Context context;
    Dialog dialog;

    public void show() {

        TextView ok = dialog.findViewById(R.id.txt_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void create(Context context, String message) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.verification_code_error_dialog);
        // Outside taps and the back key are disabled, so the user has to acknowledge the popup
        // with OK.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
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
