package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.lanvolia.R;
import org.lanvolia.fragments.StatusFragment;

/**
 * Shown when the user leaves an outside payment page (3-D Secure or crypto): the payment is
 * checked by the backend, so the balance is marked for refresh and the page is closed.
 */
public class PaymentResultDialog {
    private Dialog dialog;

    public void createDialog(Context context, String phone, String amount, DialogFragment page, Activity pageActivity) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.success_fail_message);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.messageTitle)).setText("Payment submitted");
        ((TextView) dialog.findViewById(R.id.messageBody)).setText("Your payment of USD " + amount + " for +" + phone
                + " is being checked. Your balance updates as soon as it is confirmed.");
        TextView ok = dialog.findViewById(R.id.nextAction);
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            context.getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE).edit()
                    .putString("setToUpdate", "updateNow").apply();
            if (StatusFragment.instance != null) {
                StatusFragment.instance.refreshBalance();
            }
            dialog.dismiss();
            if (page != null) {
                page.dismiss();
            }
            if (pageActivity != null) {
                pageActivity.finish();
            }
        });
    }

    public void showDialog() {
        dialog.show();
    }
}
