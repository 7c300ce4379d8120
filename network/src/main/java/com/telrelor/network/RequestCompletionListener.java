package com.telrelor.network;

/**
 * Told by the NetworkRequestExecutor when a request is done, whatever its
 * result
 * 
 */
interface RequestCompletionListener {

	/**
	 * Called after the request's callbacks, and also when the request was cancelled.
	 */
	void onRequestCompleted();

}
