// Stand-in for com.linkedin.platform.errors.LIAuthError of the LinkedIn mobile SDK, which the
// package registry does not serve: why a LinkedIn sign-in failed.
package com.linkedin.platform.errors;

import org.json.JSONException;
import org.json.JSONObject;

public class LIAuthError {

    private final LIAppErrorCode errorCode;
    private final String errorMsg;

    public LIAuthError(LIAppErrorCode errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * The code and message as JSON text, e.g. {"errorCode": "LINKEDIN_APP_NOT_FOUND",
     * "errorMessage": "..."}.
     */
    @Override
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("errorCode", errorCode.name());
            jsonObj.put("errorMessage", errorMsg);
            return jsonObj.toString(2);
        } catch (JSONException e) {
            return errorCode.name() + ": " + errorMsg;
        }
    }
}
