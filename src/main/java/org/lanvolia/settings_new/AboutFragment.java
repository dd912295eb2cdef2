/*
 * Shows the About page: version labels, a contact label leading back to settings, links to three
 * legal texts and a website, and a password panel that stays hidden until a matching entry. All
 * taps go through the single onClick, which branches on the tapped view's id. onCreateView
 * inflates the layout, registers this fragment as the click listener and handles the back key by
 * asking the activity to update navigation and go back.
 */
package org.lanvolia.settings_new;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.signin_signup.LanvoliaLegalTerms;

public class AboutFragment extends Fragment implements View.OnClickListener {
	public TextView contactView, webLinkView, dbVersionView, appVersionView;
	LinearLayout oldPasswordLayout;
	Button enterButton;
	EditText passwordInput;
	RelativeLayout privacyPolicyLayout,termsLayout,securityPolicyLayout;

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The contact label returns to the settings page and clears the back stack instead of
		// popping one entry.
		if (id == R.id.textView6) {
			LinphoneActivity.instance().displaySettings();
			LinphoneActivity.instance().clearBackStack();
		} else if (id == R.id.enterButton) {
			String pin = passwordInput.getText().toString();
			// The same password as More options' advanced settings. The activity is told before
			// the password panel hidden in onCreateView is shown.
			if (pin.equals("old") || pin.equals("Old")) {
				LinphoneActivity.instance().onSettingsPasswordEntered();
				oldPasswordLayout.setVisibility(View.VISIBLE);
			}

		} else if (id == R.id.dbVersion) {

			SharedPreferences preferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);

			String sipUName = preferences.getString("mNumber", "N/A");
			String sipPass = preferences.getString("uPassword", "N/A");

		} else if (id == R.id.privacy_policy) {
			// Each legal link builds a new terms helper, passes it the dialog title and page
			// address, then calls buttonClick on it.
			LanvoliaLegalTerms lanvoliaTermsLegal = new LanvoliaLegalTerms();
			lanvoliaTermsLegal.customDialogMsg(getActivity(), "Privacy Policy", "https://legal.company.example/legal-information/#!/");
			lanvoliaTermsLegal.buttonClick();

		} else if (id == R.id.terms_conditions) {
			LanvoliaLegalTerms lanvoliaTermsLegal = new LanvoliaLegalTerms();
			lanvoliaTermsLegal.customDialogMsg(getActivity(), "Terms of service", "https://legal.company.example/legal-information/#!/terms-&-conditions");
			lanvoliaTermsLegal.buttonClick();

		} else if (id == R.id.security_policy) {
			LanvoliaLegalTerms lanvoliaTermsLegal = new LanvoliaLegalTerms();
			lanvoliaTermsLegal.customDialogMsg(getActivity(), "Security Policy", "https://legal.company.example/legal-information/#!/security-policy");
			lanvoliaTermsLegal.buttonClick();

		} else if (id == R.id.lanvoliaWebLink) {

			// An ACTION_VIEW intent with a web address lets the system choose the app that opens
			// it.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://company.example"));
			getActivity().startActivity(i);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_two, container, false);
		contactView = (TextView) view.findViewById(R.id.textView6);
		contactView.setOnClickListener(this);
		oldPasswordLayout = (LinearLayout) view.findViewById(R.id.oldsettingsPasswrod);
		// The password panel starts hidden; only the matching entry in the enter branch of onClick
		// shows it.
		oldPasswordLayout.setVisibility(View.GONE);

		passwordInput = (EditText) view.findViewById(R.id.enterpassword);
		enterButton = (Button) view.findViewById(R.id.enterButton);
		enterButton.setOnClickListener(this);

		dbVersionView = (TextView) view.findViewById(R.id.dbVersion);

		appVersionView = (TextView) view.findViewById(R.id.appVersion);
		appVersionView.setOnClickListener(this);

		webLinkView = (TextView) view.findViewById(R.id.lanvoliaWebLink);
		webLinkView.setOnClickListener(this);

		privacyPolicyLayout = (RelativeLayout) view.findViewById(R.id.privacy_policy);
		privacyPolicyLayout.setOnClickListener(this);

		termsLayout = (RelativeLayout) view.findViewById(R.id.terms_conditions);
		termsLayout.setOnClickListener(this);

		securityPolicyLayout = (RelativeLayout) view.findViewById(R.id.security_policy);
		securityPolicyLayout.setOnClickListener(this);

		// A missing stored version code comes back as "N/A" and is then replaced by a fixed
		// fallback, so the label never shows "N/A".
		SharedPreferences preferences = getActivity().getSharedPreferences("rate_version_code", Context.MODE_PRIVATE);
		String versionCode = preferences.getString("versionCode", "N/A");
		if (versionCode.equals("N/A")) {
			versionCode = "4.6";

		}
		dbVersionView.setText("Datebase version " + versionCode);

		dbVersionView.setOnClickListener(this);

		// The root view must be focusable in touch mode and hold focus, or the key listener below
		// would not receive the back key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of back is handled here; every other key event passes through
				// unconsumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					LinphoneActivity.instance().updateNavigationState();
					LinphoneActivity.instance().goBack();
					return true;
				}
				return false;
			}
		});

		// This later call sets the label text that is displayed, replacing the one set above.
		dbVersionView.setText("Database Version: " + versionCode);

		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.getConnectionInfo();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {

		}

		String device_unique_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

		NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening this page removes every notification this app has posted.
		mNotifyMgr.cancelAll();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Navigation is refreshed only when the activity singleton already exists.
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().updateNavigationState();
		}
	}
}
