/*
 * Lets the user write a support message and hands it to an email app through a share chooser, with
 * a fixed recipient and subject and with the username, carrier, phone model, Android release and
 * app version appended below the text. Empty input only shows a toast, and a device with no app to
 * handle the message gets a toast instead of an error.
 */
package org.lanvolia.signin_signup.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.lanvolia.R;

public class LanvoliaEmailSupportActivity extends Activity implements View.OnClickListener {

    TextView backToContactText, sendNowText;
    EditText emailBodyInput;
    String userNumber;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backToContact) {
            finish();
        } else if (v.getId() == R.id.sendNow) {
            // Code to send email
            if (emailBodyInput.getText().toString().length() > 0) {
                Toast.makeText(LanvoliaEmailSupportActivity.this, "Choose your e-mail service provider", Toast.LENGTH_LONG).show();

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = telephonyManager.getNetworkOperatorName();
                String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
                PackageInfo pInfo = null;
                try {
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                String androidOS = Build.VERSION.RELEASE;

                // Example: the text "Hi" becomes "Hi", three line breaks, then one "Label:- value"
                // line each for username, carrier, model, OS and app version.
                String strEmailBody = emailBodyInput.getText().toString() + "\n\n\nUsername:- " + userNumber + "\nservice Provider:- " + carrierName + "\nPhone Model:- " + deviceInfo + "\nAndroid OS:- " + androidOS + "\nApp Version:- " + pInfo.versionName;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses; here it holds a single fixed support
                // address.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@helpdesk.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Need support");
                intent.putExtra(Intent.EXTRA_TEXT, strEmailBody);
                try {
                    // createChooser lists every app that handles plain-text ACTION_SEND, not only
                    // email clients.
                    startActivity(Intent.createChooser(intent, "Choose an email service. Eg: Gmail"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(LanvoliaEmailSupportActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LanvoliaEmailSupportActivity.this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lanvolia_support);
        emailBodyInput = findViewById(R.id.email_body);
        sendNowText = findViewById(R.id.sendNow);
        sendNowText.setOnClickListener(this);
        backToContactText = findViewById(R.id.backToContact);
        backToContactText.setOnClickListener(this);
        SharedPreferences sharedPrefs = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        // userNumber is "DEFAULT" when no number was saved, and is then appended to the email as
        // it is.
        userNumber = sharedPrefs.getString("mNumber", "DEFAULT");
    }
}
