package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import org.lanvolia.R;
import org.lanvolia.signin_signup.support.FirebaseTicketChatRealDB;

/**
 * Asks for the phone number before a support chat opens for a user who has none saved yet. The
 * number is saved with its dial code as the user's number, and the chat opens.
 */
public class NumberConfirmDialog {
    private Dialog dialog;
    private Context context;

    public void createDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.number_confirm_dialog);
        EditText numberField = dialog.findViewById(R.id.phoneNumEdittext);
        String dialCode = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).getString("conNum", "");
        numberField.setText(dialCode);
        dialog.findViewById(R.id.continue_btn).setOnClickListener(v -> {
            String number = numberField.getText().toString().replaceAll("\\D", "");
            if (number.length() < 7) {
                Toast.makeText(this.context, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                return;
            }
            this.context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit()
                    .putString("mNumber", number).apply();
            dialog.dismiss();
            this.context.startActivity(new Intent(this.context, FirebaseTicketChatRealDB.class));
        });
        dialog.findViewById(R.id.not_now_btn).setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialog() {
        dialog.show();
    }
}
