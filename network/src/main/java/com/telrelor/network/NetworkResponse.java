package com.telrelor.network;

import java.io.InputStream;

import org.apache.http.StatusLine;

/**
 * The response to a network request: its status and its body
 * 
 */
public class NetworkResponse {

	private final InputStream mInputStream;
	private final StatusLine mStatus;

	/**
	 * Built only inside this package. The executor hands in a stream over a body already read into
	 * memory.
	 */
	NetworkResponse(InputStream inputStream, StatusLine status) {
		mInputStream = inputStream;
		mStatus = status;
	}

	/**
	 * @return InputStream the body, decoded
	 */
	public InputStream getInputStream() {
		return mInputStream;
	}

	/**
	 * @return StatusLine the HTTP status
	 */
	public StatusLine getStatus() {
		return mStatus;
	}

}
