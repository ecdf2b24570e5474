/*
 * Single callback hook that a caller invokes to perform a back action.
 */
package com.obtarix.sdkocov2.interfaces;

public interface iSDKback {
    public void doBack();
}
