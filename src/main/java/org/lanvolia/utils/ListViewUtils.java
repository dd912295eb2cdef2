package org.lanvolia.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Sizes a ListView to the full height of all its rows so it can sit inside a scrolling parent
 * without scrolling itself.
 */
public class ListViewUtils {
    /**
     * Does nothing when no adapter is set. Each row is built fresh through getView with no
     * recycled view, so cost grows with the row count.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int height = 0;
        // Width is capped at the list's current width, so a list not yet laid out (width 0)
        // measures its items against a zero width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            height += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so n rows add n-1 dividers; for 3 rows of 40px with a
        // 2px divider the height is 120 + 2*2 = 124. An empty adapter adds no dividers, giving a
        // height of 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
