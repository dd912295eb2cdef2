/*
 * Collects a support message from the user and hands it to an e-mail app, together with device and
 * account details. The username is read once when the view is created. The send handler checks
 * that the text is not empty, builds the mail body and opens a chooser of apps that can send it.
 * The header back button and the hardware back key both navigate back through the host activity.
 */
package org.lanvolia.settings_new;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.account.FragmentType;
import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class SupportFragment extends Fragment implements View.OnClickListener {
    EditText feedbackText;
    TextView backButton, sendButton;
    String userName;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backToContact) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        } else if (v.getId() == R.id.sendNow) {
            // An empty feedback field only shows a toast; no intent is built.
            if (feedbackText.getText().toString().length() > 0) {
                Toast.makeText(getActivity(), "Choose your e-mail service provider", Toast.LENGTH_LONG).show();
                // The carrier name comes from the telephony service and is added to the mail body
                // for support.
                TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String networkProviderName = manager.getNetworkOperatorName();
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                PackageInfo pinfo = null;
                try {
                    // The app's own package is looked up only to read its versionName for the
                    // body.
                    pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                String release = Build.VERSION.RELEASE;
                String emailSubject = "Need support";
                // Example: feedback "Calls drop" gives "Calls drop", three line breaks, then one
                // line each for username, carrier, manufacturer and model, Android release, and
                // app version.
                String emailBody = feedbackText.getText().toString() +
                        "\n\n\nUsername:- " + userName + "\nservice Provider:- "
                        + networkProviderName + "\nPhone Model:- "
                        + manufacturer + " " + model + "\nAndroid OS:- "
                        + release + "\nApp Version:- " + pinfo.versionName;
                String recipient = "support@parlio.example";
                String subject = emailSubject;
                String message = emailBody;

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
                // one-element array.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                email.putExtra(Intent.EXTRA_SUBJECT, subject);
                email.putExtra(Intent.EXTRA_TEXT, message);
                try {
                    // If no installed app can handle the send intent, the
                    // ActivityNotFoundException below becomes a toast.
                    getActivity().startActivity(Intent.createChooser(email, "Choose an email service. Eg: Gmail"));
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Please enter your feedback", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lanvolia_support, container, false);
        // Focus on the root view is required for the key listener to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        // Unlike the header back button, the hardware back key also marks the
                        // settings screen as the current fragment after going back.
                        LinphoneActivity.instance().changeCurrentFragment(FragmentType.NEW_SETTINGS);
                        return true;
                    }
                }
                return false;
            }
        });

        feedbackText = view.findViewById(R.id.email_body);

        sendButton = view.findViewById(R.id.sendNow);
        sendButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.backToContact);
        backButton.setOnClickListener(this);

        // Taken from account index 0 when the view is built, so a username change later is not
        // reflected in mail sent from this view.
        userName = UserSession.getInstance().getAccountUsername(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated())
            LinphoneActivity.instance().updateNavigationState();
    }
}
