/*
 * Stand-in for SpinKit's SpinKitView (com.github.ybq.android.spinkit), which no registry
 * serves: the app only shows and hides it, so it is the platform's spinning progress bar.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
