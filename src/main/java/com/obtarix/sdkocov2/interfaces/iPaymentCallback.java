/*
 * Callback for a payment outcome: a token, an error string, or an exception.
 */
package com.obtarix.sdkocov2.interfaces;

public interface iPaymentCallback {
    void onSuccess(String token);
    void onError(String param);
    void onException(Exception e);
}
