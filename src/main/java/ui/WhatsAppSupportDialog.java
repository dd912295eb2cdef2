package ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

import app.otp.EnterCodeFragment;
import app.otp.SmsVerificationFragment;
import app.otp2.OtpVerifyFragment;

/**
 * Offers another way to get the verification code when SMS did not bring it: a WhatsApp
 * message to the number the backend gave ("whatsapp"), or the support chat ("contactSupport")
 * of the code screen that opened it.
 */
public class WhatsAppSupportDialog {
    private Dialog dialog;

    public void createDialog(Activity activity, String sendOtpNumber, EnterCodeFragment enterCode,
                             SmsVerificationFragment smsVerification, String channel, OtpVerifyFragment otpVerify) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.whatsapp_support_dialog);
        TextView message = dialog.findViewById(R.id.description);
        TextView action = dialog.findViewById(R.id.continue_btn);
        if (channel.equals("whatsapp")) {
            message.setText("Send us a WhatsApp message and we will reply with your verification code.");
            action.setText("Open WhatsApp");
            action.setOnClickListener(v -> {
                dialog.dismiss();
                String number = activity.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("mNumber", "");
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + sendOtpNumber + "?text=" + Uri.encode("Verification code for +" + number))));
            });
        } else {
            message.setText("Our support team can send you your verification code.");
            action.setText("Contact support");
            action.setOnClickListener(v -> {
                dialog.dismiss();
                if (enterCode != null) {
                    enterCode.loadInitUrl();
                } else if (smsVerification != null) {
                    smsVerification.loadSupportUrl();
                } else if (otpVerify != null) {
                    otpVerify.openSupportChat();
                }
            });
        }
        dialog.findViewById(R.id.not_now_btn).setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialog() {
        dialog.show();
    }
}
