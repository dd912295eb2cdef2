/*
 * The stand-in's sign-in screen (see GoogleSignIn): the Google account's address and name, and
 * Continue. It answers RESULT_OK with the account, or RESULT_CANCELED on Back.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class AccountPickerActivity extends Activity {
    static final String EMAIL = "email";
    static final String NAME = "name";
    static final String ID_TOKEN = "idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        EditText email = new EditText(this);
        email.setId(android.R.id.input);
        email.setHint("Google account e-mail");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = new EditText(this);
        name.setId(android.R.id.text1);
        name.setHint("Name");
        Button next = new Button(this);
        next.setId(android.R.id.button1);
        next.setText("Continue");
        next.setOnClickListener(v -> {
            if (!email.getText().toString().contains("@")) {
                email.setError("Enter the account's e-mail");
                return;
            }
            Intent result = new Intent().putExtra(EMAIL, email.getText().toString().trim())
                    .putExtra(NAME, name.getText().toString().trim());
            if (getIntent().getBooleanExtra(ID_TOKEN, false)) {
                result.putExtra(ID_TOKEN, UUID.randomUUID().toString());
            }
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(email);
        layout.addView(name);
        layout.addView(next);
        setContentView(layout);
    }
}
