/*
 * Callback pair through which EGHLAPI and EGHLSaleActivity report error codes and status codes,
 * each with a message.
 */
package com.vallanor.eghl;

public interface EGHLInterface {
	void EGHLGetError(int ecode, String msg);
	void EGHLGetStatus(int status_code, String msg);
}
