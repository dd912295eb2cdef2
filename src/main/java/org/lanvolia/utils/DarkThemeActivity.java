/*
 * Base activity that applies the dark style when the user session has dark mode turned on.
 */
package org.lanvolia.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import session.UserSession;

import org.lanvolia.R;

public class DarkThemeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate so the style is in place before any view is built.
        if (UserSession.getInstance().isDarkMode()) {
            setTheme(R.style.LinphoneStyleDark);
        }
        super.onCreate(savedInstanceState);
    }
}
