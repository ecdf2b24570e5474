/*
 * Builds long-duration Snackbars on a CoordinatorLayout, from either a string resource id or a
 * plain message. Each has an action button labelled by the string resource passed last.
 */
package com.brirenor.mall.core;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarController {

    public Snackbar make(CoordinatorLayout coordinatorLayout, int resource, int string) {
        // The action's listener has an empty body, and Snackbar closes itself when its action is
        // clicked, so pressing the button just dismisses the message. The result is not shown
        // until the caller calls show().
        return Snackbar.make(coordinatorLayout, resource, Snackbar.LENGTH_LONG).setAction(string, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public Snackbar make(CoordinatorLayout coordinatorLayout, String message, int string) {
        return Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).setAction(string, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
