/*
 * Asks the user to confirm leaving a payment screen and, on confirmation, reopens the payment
 * chooser dialog. setup must run before show: it stores the activity, exit action and payment type
 * and builds the dialog that show fills in and displays. Calling show first throws a
 * NullPointerException.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;

public class ExitPaymentDialog {
    Activity activity;
    Dialog dialog;
    String paymentType;
    String exitAction;

    public void show() {

        TextView updateText = (TextView) dialog.findViewById(R.id.updateTxt);
        TextView msgTxt = (TextView) dialog.findViewById(R.id.msgTxt);
        // Only the payment type "voucher" gets the first message; any other value gets the generic
        // one.
        if (paymentType.equals("voucher")) {
            msgTxt.setText("Are you sure, do you want to exit now?");
        } else {
            msgTxt.setText("Do you want to exit this payment screen? ");
        }
        updateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onPaymentExit is reported only when exitAction is exactly "yes". The navigation
                // reset, back-stack clearing, balance refresh and reopening of the payment dialog
                // happen either way.
                if (exitAction.equals("yes")) {
                    LinphoneActivity.instance().onPaymentExit(paymentType);
                }
                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().clearBackStack();
                StatusFragment fragment = StatusFragment.instance;
                // The balance refresh is skipped when StatusFragment.instance is null.
                if (fragment != null) {
                    fragment.refreshBalance();
                }
                PaymentLauncher payObj = new PaymentLauncher();
                payObj.showPaymentDialog(activity, UserSession.getInstance().getAccountUsername(0),"no");
                payObj.setupViews();
                dialog.dismiss();
            }
        });
        TextView cancelttxt = (TextView) dialog.findViewById(R.id.canclext);
        cancelttxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void setup(Activity activity, String exitAction, String paymentType) {

        this.activity = activity;
        this.exitAction = exitAction;
        this.paymentType = paymentType;
        // This local dialog shadows the field, and setDialog is what stores it for show.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.payment_back_msg);
        setDialog(dialog);
    }


    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }
}
