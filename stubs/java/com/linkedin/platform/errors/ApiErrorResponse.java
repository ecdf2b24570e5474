// Stand-in for com.linkedin.platform.errors.ApiErrorResponse of the LinkedIn mobile SDK, which the
// package registry does not serve: the error a LinkedIn API request ended with.
package com.linkedin.platform.errors;

/**
 * The SDK's class also carries status, error code and request id.
 */
public class ApiErrorResponse {

    private final String message;

    public ApiErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
