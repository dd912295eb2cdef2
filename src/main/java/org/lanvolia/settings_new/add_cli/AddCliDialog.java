/*
 * Collects a new CLI number in a dialog built from the number_support layout, then asks the user
 * to confirm it before SMS verification. init must run before show2, because init stores the
 * context, forces the English locale, builds the dialog and keeps it in the dialog field that
 * show2, dismissDialog and the button handlers read. Continue joins the picker's country code with
 * the typed digits. Confirming saves that number as tempCliNum in the SaveUserDetails preferences
 * and passes control to the activity's CLI verification screen with argument 0.
 */
package org.lanvolia.settings_new.add_cli;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import java.util.Locale;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class AddCliDialog {
    Dialog dialog;
    Context context;
    String countryCode;

    /**
     * Spaces are stripped from both the shown number and the saved tempCliNum, so "44 712" becomes
     * "44712", and the plus sign appears only in the message text. Change closes just this alert
     * and leaves the entry dialog open for editing.
     */
    private void showConfirmDialog(final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm");
        builder.setMessage("you'll receive the verification sms to this number +" + number.replaceAll(" ", "") + ". ");

        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The entry dialog is dismissed before saving, so it does not stay open behind the
                // verification screen.
                dismissDialog();
                // Save details in preference
                SharedPreferences mPref = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mPref.edit();
                editor.putString("tempCliNum", number.replaceAll(" ", ""));
                editor.apply();
                LinphoneActivity.instance().showCliVerification(0); // redirect to sms verification.
            }
        });

        builder.setNegativeButton("Change",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void show2() {
        final CountryCodePicker countryCodePicker = (CountryCodePicker) dialog.findViewById(R.id.countryCodePicker);
        ((TextView)dialog.findViewById(R.id.titleTxt)).setText("Enter your new CLI number");
        ((TextView)dialog.findViewById(R.id.subtitleTxt)).setText("Please select country code and enter your new CLI number to continue");
        countryCodePicker.showNameCode(false);
        final EditText phoneNumber = (EditText) dialog.findViewById(R.id.getPhoneNumber);

        ((TextView)dialog.findViewById(R.id.cancelBtn)).setOnClickListener(v -> onCancelClicked(v));
        ((TextView)dialog.findViewById(R.id.continueBtn)).setOnClickListener(v -> onContinueClicked(phoneNumber, countryCodePicker, v));

        dialog.show();
    }


    /**
     * The context must be assigned before setLocale runs, because setLocale reads it to update the
     * resources.
     */
    public void init(final Context context) {
        this.context = context;
        setLocale("en");
        final Dialog dialog = new Dialog(context);
        // Neither back nor an outside touch closes this dialog, so in this class only the Cancel
        // button or Confirm dismisses it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.number_support);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setDialog(dialog);
    }


    private void onCancelClicked(View v) {
        dismissDialog();
    }


    /**
     * Leading zeros are stripped before the length test, and more than one digit must remain:
     * "0712" becomes "712" and passes, while "05" leaves "5" and shows the toast. With country
     * code "44", the confirmed number is "44712".
     */
    private void onContinueClicked(EditText v, CountryCodePicker picker,View v2) {
        if(v.getText().toString().replaceFirst("^0*", "").length() > 1) {
            countryCode = picker.getSelectedCountryCode();
            // countryCode is read before this listener is registered, so the number passed below
            // uses the selection at the moment Continue was pressed. Later picker changes only
            // update the field.
            picker.setOnCountryChangeListener(() -> updateCountryCode(picker));
            showConfirmDialog(countryCode+v.getText().toString().replaceFirst("^0*", ""));
        } else {
            Toast.makeText(context, "Please enter your number", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateCountryCode(CountryCodePicker cpp) {
        countryCode = cpp.getSelectedCountryCode();
    }

    /**
     * Any exception while updating the configuration is caught and ignored.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang); // the argument is the language
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception e) {}
}
    public Dialog setDialog(Dialog dialog) {
        return this.dialog = dialog;
    }
    public void dismissDialog() {
        dialog.dismiss();
    }

}
