/*
 * Collects a username, password and domain, asks ProvisioningRequester for a provisioning URL, and
 * when one arrives stores it in UserSession and restarts the shared core. A core listener,
 * attached in onResume and removed in onPause, shows a toast if configuring fails. Leaving through
 * cancel or back is allowed only when a boolean resource permits it.
 */
package org.lanvolia.assistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import session.UserSession;

import org.linphone.core.ConfiguringState;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.lanvolia.CoreHolder;
import org.lanvolia.R;
import org.lanvolia.utils.DarkThemeActivity;

import provisioning.ProvisioningListener;
import provisioning.ProvisioningRequester;

public class RemoteProvisioningLoginActivity extends DarkThemeActivity
        implements View.OnClickListener {
    private EditText usernameField, passwordField, domainField;
    private Button connectButton;
    private CoreListenerStub coreListener;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel) {
            cancelProvisioning();
        }
        // Independent checks on distinct ids, so at most one branch runs per click.
        if (id == R.id.assistant_connect) {
            String usernameString = usernameField.getText().toString();
            String passwordString = passwordField.getText().toString();
            String domainString = domainField.getText().toString();
            login(usernameString, passwordString, domainString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assistant_remote_provisioning_login);

        usernameField = findViewById(R.id.assistant_username);
        passwordField = findViewById(R.id.assistant_password);
        domainField = findViewById(R.id.assistant_domain);

        connectButton = findViewById(R.id.assistant_connect);
        connectButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // A domain passed in the intent is shown and locked, so the user enters only a username
        // and password.
        String initialDomain = getIntent().getStringExtra("Domain");
        if (initialDomain != null) {
            domainField.setText(initialDomain);
            domainField.setEnabled(false);
        }

        coreListener =
                new CoreListenerStub() {
                    @Override
                    public void onConfiguringStatus(
                            Core core, ConfiguringState status, String message) {
                        if (status == ConfiguringState.Successful) {

                        } else if (status == ConfiguringState.Failed) {
                            Toast.makeText(RemoteProvisioningLoginActivity.this,
                                    R.string.remote_provisioning_failure,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                };
    }

    /**
     * The listener is added and removed in matching pause and resume steps; CoreHolder.getCore()
     * can return null, so both sides check before touching the core.
     */
    protected void onPause() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.removeListener(coreListener);
        }

        super.onPause();
    }

    protected void onResume() {
        super.onResume();

        Core core = CoreHolder.getCore();
        if (core != null) {
            core.addListener(coreListener);
        }
    }

    /**
     * super is not called, so back leaves the screen only through cancelProvisioning and does
     * nothing when cancelling is disallowed.
     */
    public void onBackPressed() {
        cancelProvisioning();
    }

    /**
     * When the resource is false, both the cancel button and back are ignored and the activity
     * stays open.
     */
    private void cancelProvisioning() {
        if (getResources()
                .getBoolean(R.bool.allow_cancel_remote_provisioning_login_activity)) {
            UserSession.getInstance().disableProvisioningLogin();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void login(String username, String password, String domain) {
        ProvisioningRequester accountCreatorService = new ProvisioningRequester();
        accountCreatorService.requestProvisioningUrl(
                new ProvisioningListener() {
                    @Override
                    public void onProvisioningUrlReceived(String sipAddress) {
                        // The value passed to the callback is saved as the remote provisioning
                        // URL, and then the shared core is restarted.
                        UserSession.getInstance().setRemoteProvisioningUrl(sipAddress);
                        CoreHolder.getInstance().restartCore();
                    }
                },
                username,
                password,
                domain);
        // Marking login done, setting RESULT_OK and finishing follow the request call directly and
        // do not depend on whether the URL callback has been called.
        UserSession.getInstance().setProvisioningLoginDone();

        setResult(Activity.RESULT_OK);
        finish();
    }
}
