/*
 * Shows an informational popup from autopay_infor_dialog whose only button, updateTxt, dismisses
 * it. create must be called first, because show looks up the button on the stored dialog.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

public class AutopayInfoDialog {
    Context context;
    Dialog dialog;

    public void show() {

        TextView done =  dialog.findViewById(R.id.updateTxt);
        done.setOnClickListener(new View.OnClickListener() {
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
        dialog.setContentView(R.layout.autopay_infor_dialog);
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
