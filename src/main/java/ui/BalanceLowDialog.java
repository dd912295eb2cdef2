/*
 * Shows a non-cancelable low-balance popup that offers to add credit or to decline. create builds
 * the Dialog and stores the caller's balance and cancelable values. show must follow, to wire the
 * two buttons and display the popup.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.R;
import session.UserSession;

public class BalanceLowDialog {
    Context context;
    Dialog dialog;

    String balance;
    boolean cancelable;

    public void show() {

        TextView addCredit = (TextView) dialog.findViewById(R.id.addCredit);
        addCredit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the payment dialog for the username of account index 0, with "no" as its
                // third argument, then sets up its views and closes this popup.
                PaymentLauncher paymentFragment = new PaymentLauncher();
                paymentFragment.showPaymentDialog(context, UserSession.getInstance().getAccountUsername(0),"no");
                paymentFragment.setupViews();
                dialog.dismiss();
            }
        });

        TextView notNow =  dialog.findViewById(R.id.notNow);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void create(Context context,String balance, boolean cancelable) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.balance_low_dialog);
        // Outside taps and the back key are ignored, so only the two buttons close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        this.balance = balance;
        this.cancelable = cancelable;
        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }
}
