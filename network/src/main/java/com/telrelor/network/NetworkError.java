package com.telrelor.network;

import org.apache.http.StatusLine;

/**
 * Why a network request failed
 * 
 */
public class NetworkError {

	private final StatusLine mStatus;
	private final Exception mException;

	/**
	 * Built only inside this package. The status is null when the failure came before any
	 * response.
	 */
	NetworkError(StatusLine status, Exception exception) {
		mStatus = status;
		mException = exception;
	}

	/**
	 * @return StatusLine the HTTP status, or null when no response came
	 */
	public StatusLine getStatus() {
		return mStatus;
	}

	/**
	 * @return Exception the cause of the failure
	 */
	public Exception getException() {
		return mException;
	}

}
