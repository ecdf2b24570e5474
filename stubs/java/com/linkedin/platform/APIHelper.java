// Stand-in for com.linkedin.platform.APIHelper of the LinkedIn mobile SDK, which the package
// registry does not serve. A request needs the access token of a LinkedIn session, and
// LISessionManager's stand-in never opens one, so every request ends in onApiError.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.ApiErrorResponse;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

public class APIHelper {

    private static APIHelper apiHelper;

    private APIHelper() {
    }

    public static APIHelper getInstance(Context context) {
        if (apiHelper == null) {
            apiHelper = new APIHelper();
        }
        return apiHelper;
    }

    /**
     * Reports at once, on the caller's thread, that there is no access token for the request.
     */
    public void getRequest(Context context, String url, ApiListener apiListener) {
        // The SDK sends this request over the network and answers later; here nothing is sent.
        apiListener.onApiError(new LIApiError(new ApiErrorResponse(
                "Not signed in to LinkedIn: no access token for " + url)));
    }
}
