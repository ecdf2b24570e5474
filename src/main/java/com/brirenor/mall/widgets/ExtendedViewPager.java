/*
 * Lets a zoomed image keep horizontal drags. ViewPager asks canScroll before taking over a drag,
 * and answering true for a TouchImageView that can still pan leaves the gesture with the image.
 */
package com.brirenor.mall.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that leaves a horizontal drag to a zoomed TouchImageView while the image can still
 * pan that way, and turns the page only once the image's edge is reached.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // A positive dx (the finger moving right) would reveal the image's left part. The sign
            // is therefore flipped to match canScrollHorizontallyFroyo, where negative means the
            // left. Other views keep ViewPager's own check.
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
