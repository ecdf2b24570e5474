/*
 * Callback that receives either a token on success or an error message.
 */
package com.brirenor.mall.interfaces;

public interface OnConnectionListener {

	void onConnected(String token);

	void onError(String message);

}
