// Stand-in for com.linkedin.platform.LISessionManager of the LinkedIn mobile SDK, which the package
// registry does not serve. The SDK signs in through the installed LinkedIn app; this stand-in
// cannot reach it, so it behaves as the SDK does on a device without that app: every sign-in
// ends in onAuthError with LINKEDIN_APP_NOT_FOUND, and no session is ever opened.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.linkedin.platform.errors.LIAppErrorCode;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

public class LISessionManager {

    private static LISessionManager sessionManager;

    private LISessionManager() {
    }

    public static LISessionManager getInstance(Context context) {
        if (sessionManager == null) {
            sessionManager = new LISessionManager();
        }
        return sessionManager;
    }

    /**
     * Reports at once, on the caller's thread, that the LinkedIn app is not installed.
     * showGoToAppStoreDialog is not acted on.
     */
    public void init(Activity activity, Scope scope, AuthListener callback, boolean showGoToAppStoreDialog) {
        callback.onAuthError(new LIAuthError(LIAppErrorCode.LINKEDIN_APP_NOT_FOUND,
                "The LinkedIn app is not installed, so LinkedIn sign-in is not available."));
    }

    /**
     * Results meant for a LinkedIn sign-in go here. init never starts the LinkedIn app, so no
     * result is ever pending and there is nothing to handle.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
