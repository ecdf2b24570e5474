// Stand-in for com.linkedin.platform.listeners.ApiResponse of the LinkedIn mobile SDK, which the
// package registry does not serve: the body of a successful LinkedIn API request.
package com.linkedin.platform.listeners;

public class ApiResponse {

    private final String responseData;

    /**
     * The SDK's response also carries the status code.
     */
    public ApiResponse(String responseData) {
        this.responseData = responseData;
    }

    public String getResponseDataAsString() {
        return responseData;
    }
}
