/*
 * Shows a two-button prompt when leaving the coupon screen without a successful top-up: confirming
 * goes back to the payment dialog, and cancelling only closes the prompt. Call initDialog before
 * showDialog, because showDialog reads the dialog that initDialog stores.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import session.UserSession;

import org.lanvolia.LinphoneActivity;

public class BackMessageDialog {

    Dialog dialog;
    Context context;

    public void showDialog(){

        TextView okay = dialog.findViewById(org.lanvolia.R.id.updateTxt);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().clearBackStack();
                PaymentLauncher paymentLauncher = new PaymentLauncher();
                // Reopens the payment dialog for account index 0 with "no" as its third argument,
                // and setupViews then fills it; the prompt itself is dismissed only after this.
                paymentLauncher.showPaymentDialog(context, UserSession.getInstance().getAccountUsername(0),"no");
                paymentLauncher.setupViews();
                dialog.dismiss();
            }
        });

        TextView cancel = dialog.findViewById(org.lanvolia.R.id.canclext);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void initDialog(Context context){
        this.context = context;

        // This local shadows the field; setDialog below is what stores it for showDialog.
        Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(org.lanvolia.R.layout.payment_back_msg);

        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }

}
