package org.lanvolia.utils;

import android.content.Context;

/**
 * Converts layout sizes from density-independent pixels to the screen's pixels.
 */
public class CallRate {
    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
