package org.lanvolia.signin_signup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;

import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

/**
 * Stand-in for the hCaptcha challenge, a third-party service that is not rebuilt here: the user
 * ticks the box and confirms, which marks the sign-up as checked.
 */
public class HCaptchaActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hcaptcha);
        CheckBox human = findViewById(R.id.hCaptcha);
        findViewById(R.id.doneHcapcha).setOnClickListener(v -> {
            if (human.isChecked() && AssistantActivity.getInstance() != null) {
                AssistantActivity.getInstance().hCaptchaStatus = "yes";
                finish();
            }
        });
    }
}
