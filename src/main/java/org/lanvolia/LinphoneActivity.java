package org.lanvolia;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.linphone.core.Core;
import org.lanvolia.assistant.AssistantActivity;

/**
 * The main screen. A user with no SIP account is handed to the onboarding assistant.
 */
public class LinphoneActivity extends AppCompatActivity {
    private static LinphoneActivity instance;

    public static LinphoneActivity instance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Core core = CoreHolder.getCore();
        if (core == null || core.getProxyConfigList().length == 0) {
            startActivity(new Intent(this, AssistantActivity.class));
            finish();
            return;
        }
        instance = this;
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
