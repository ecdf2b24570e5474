// Stand-in for com.linkedin.platform.listeners.AuthListener of the LinkedIn mobile SDK, which the
// package registry does not serve: told how a LinkedIn sign-in ended.
package com.linkedin.platform.listeners;

import com.linkedin.platform.errors.LIAuthError;

public interface AuthListener {

    void onAuthSuccess();

    void onAuthError(LIAuthError error);
}
