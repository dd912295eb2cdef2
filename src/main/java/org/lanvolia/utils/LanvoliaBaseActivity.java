package org.lanvolia.utils;

import android.app.Activity;

/**
 * Base of the app's plain full-screen activities.
 */
public class LanvoliaBaseActivity extends Activity {
}
