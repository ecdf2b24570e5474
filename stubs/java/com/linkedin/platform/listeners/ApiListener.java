// Stand-in for com.linkedin.platform.listeners.ApiListener of the LinkedIn mobile SDK, which the
// package registry does not serve: told how a LinkedIn API request ended.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIApiError;

public interface ApiListener {

    void onApiSuccess(ApiResponse apiResponse);

    void onApiError(LIApiError error);
}
