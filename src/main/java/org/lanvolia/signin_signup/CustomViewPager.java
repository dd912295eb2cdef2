package org.lanvolia.signin_signup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The welcome slides' pager. It is moved by the slide timer, not by the user's finger, and it
 * reports page changes to one listener.
 */
public class CustomViewPager extends ViewPager {

    /** Hears the pager's page changes. */
    public interface PageChangeListener extends OnPageChangeListener {
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        clearOnPageChangeListeners();
        addOnPageChangeListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        return false;
    }
}
