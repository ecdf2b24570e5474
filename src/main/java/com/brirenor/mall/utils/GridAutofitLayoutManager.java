/*
 * Sets the span count just before each layout pass from the measured width. It starts at one
 * column, since the width is unknown at construction time.
 */
package com.brirenor.mall.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical grid whose span count is as many columns of columnWidth pixels as fit the width,
 * at least one. The count is worked out again whenever the width changes.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int columnWidth;
    private int lastWidth = -1;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        // Skips the recount while the view is unmeasured (width 0) or the width is unchanged, so
        // setSpanCount is not called on every layout.
        if (width > 0 && columnWidth > 0 && width != lastWidth) {
            lastWidth = width;
            int totalSpace = width - getPaddingLeft() - getPaddingRight();
            // Example: a width of 1080 with 16 padding on each side and columnWidth 300 gives 1048
            // / 300 = 3 columns.
            setSpanCount(Math.max(1, totalSpace / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
