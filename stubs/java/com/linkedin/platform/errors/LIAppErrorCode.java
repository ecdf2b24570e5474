// Stand-in for com.linkedin.platform.errors.LIAppErrorCode of the LinkedIn mobile SDK, which the
// package registry does not serve: the error codes the LinkedIn app and the SDK report.
package com.linkedin.platform.errors;

public enum LIAppErrorCode {
    NONE,
    INVALID_REQUEST,
    NETWORK_UNAVAILABLE,
    USER_CANCELLED,
    UNKNOWN_ERROR,
    LINKEDIN_APP_NOT_FOUND,
    NOT_AUTHENTICATED;

    /**
     * The code with that name, or UNKNOWN_ERROR for a name that is not one of them (or null).
     */
    public static LIAppErrorCode findErrorCode(String errorCode) {
        for (LIAppErrorCode code : values()) {
            if (code.name().equals(errorCode)) {
                return code;
            }
        }
        return UNKNOWN_ERROR;
    }
}
