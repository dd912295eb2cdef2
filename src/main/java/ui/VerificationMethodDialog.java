package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

import app.otp2.PhoneVerificationFragment;

/**
 * Lets the user choose how the verification code comes: by SMS or over WhatsApp, among the
 * options that the backend allows ("sms", "whatsapp" or "both").
 */
public class VerificationMethodDialog {
    private Dialog dialog;
    private Context context;
    private String verificationType;

    public void createDialog(Context context, String verificationType, String username) {
        this.context = context;
        this.verificationType = verificationType;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.whatsapp_verify_dialog);
        ((TextView) dialog.findViewById(R.id.userNumTxt)).setText("We will send a verification code to +" + username);
    }

    public void showOptions(String options) {
        TextView sms = dialog.findViewById(R.id.btnTextSendSMS);
        TextView whatsApp = dialog.findViewById(R.id.btnSendToWhatsapp);
        if (options.equals("sms")) {
            whatsApp.setVisibility(View.GONE);
            dialog.findViewById(R.id.txt_or).setVisibility(View.GONE);
        } else if (options.equals("whatsapp")) {
            sms.setVisibility(View.GONE);
            dialog.findViewById(R.id.txt_or).setVisibility(View.GONE);
        }
        sms.setOnClickListener(v -> {
            dialog.dismiss();
            PhoneVerificationFragment.instance.saveVerificationType(context, false, verificationType);
        });
        whatsApp.setOnClickListener(v -> {
            dialog.dismiss();
            PhoneVerificationFragment.instance.startWhatsAppVerify();
        });
        dialog.findViewById(R.id.btn_close).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
