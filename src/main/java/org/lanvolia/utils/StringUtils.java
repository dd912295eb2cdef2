package org.lanvolia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.linphone.core.Core;
import org.lanvolia.CoreHolder;

/**
 * Small helpers shared by the call and payment screens.
 */
public class StringUtils {

    /** True when the text is not null and holds at least one character. */
    public static boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }

    public static void reloadCameraDevices() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            core.reloadVideoDevices();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
