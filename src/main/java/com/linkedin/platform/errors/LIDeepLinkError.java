/*
 * Holds an error code and message reported by the LinkedIn app and renders them as indented JSON
 * for logging or display.
 */
package com.linkedin.platform.errors;

import android.support.annotation.NonNull;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an error from the LinkedIn App.
 */
public class LIDeepLinkError {
    private static final String TAG = LIDeepLinkError.class.getCanonicalName();

    private LIAppErrorCode errorCode;
    private String errorMsg;

    public LIDeepLinkError(@NonNull String errorCodeString, String errorMsg) {
        // The code is resolved from its string form through LIAppErrorCode.findErrorCode.
        this.errorCode = LIAppErrorCode.findErrorCode(errorCodeString);
        this.errorMsg = errorMsg;
    }

    public LIDeepLinkError(LIAppErrorCode code, String msg) {
        this.errorCode = code;
        this.errorMsg = msg;
    }

    @Override
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("errorCode", this.errorCode.name());
            jsonObj.put("errorMessage", this.errorMsg);
            // Indented by two spaces per level. If building the JSON fails, the exception message
            // is logged and null is returned instead of a string.
            return jsonObj.toString(2);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            return null;
        }
    }
}
