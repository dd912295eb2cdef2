package org.lanvolia.assistant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.lanvolia.R;

/**
 * Onboarding host for a user without an account: it shows one onboarding screen at a time.
 */
public class AssistantActivity extends AppCompatActivity {
    private static AssistantActivity instance;

    public static AssistantActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.assistant);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
