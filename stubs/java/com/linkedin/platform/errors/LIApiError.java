// Stand-in for com.linkedin.platform.errors.LIApiError of the LinkedIn mobile SDK, which the
// package registry does not serve: a failed LinkedIn API request.
package com.linkedin.platform.errors;

public class LIApiError extends Exception {

    private final ApiErrorResponse apiErrorResponse;

    public LIApiError(ApiErrorResponse apiErrorResponse) {
        super(apiErrorResponse.getMessage());
        this.apiErrorResponse = apiErrorResponse;
    }

    public ApiErrorResponse getApiErrorResponse() {
        return apiErrorResponse;
    }
}
