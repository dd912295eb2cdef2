package org.lanvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.lanvolia.LinphoneLauncherActivity;
import org.lanvolia.LinphoneService;

/**
 * Base of the screens that need the SIP service. When the service is not running, the screen
 * sends the user through the launcher instead, and sets redirecting so that the subclass skips
 * its own setup.
 */
public class LinphoneGenericActivity extends Activity {
    protected boolean redirecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LinphoneService.isReady()) {
            redirecting = true;
            startActivity(new Intent(this, LinphoneLauncherActivity.class));
            finish();
        }
    }
}
