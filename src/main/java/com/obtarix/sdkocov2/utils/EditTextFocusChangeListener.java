/*
 * Focus listener for a ScrollView: when a field gains focus and its bottom edge lies below the top
 * third of the ScrollView, it pads the ScrollView's bottom by that third and scrolls to the field.
 * The constructor also scrolls the view fully down once, as soon as the listener is created.
 */
package com.obtarix.sdkocov2.utils;

import android.view.View;
import android.widget.ScrollView;

public class EditTextFocusChangeListener implements View.OnFocusChangeListener {
    private ScrollView scrollView;

    public EditTextFocusChangeListener(ScrollView scrollView) {
        this.scrollView = scrollView;
        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            int left = v.getLeft();
            int top = v.getTop();
            int bottom = v.getBottom();
            int viewheight = scrollView.getHeight();
            // The threshold is one third of the viewport height. For example, a 900px ScrollView
            // gives 300, so a field whose bottom is at 450 triggers the padding and scroll.
            int maxScroll = viewheight / 3;
            if (bottom > maxScroll) {
                scrollView.setPadding(0, 0, 0, maxScroll);
                scrollView.scrollTo(left, top);
            }
        }
    }


}
