package org.lanvolia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/**
 * Shown by the launcher on a first remote provisioning; it goes on to the main screen.
 */
public class RemoteProvisioningActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startActivity(new Intent(this, LinphoneActivity.class));
        finish();
    }
}
