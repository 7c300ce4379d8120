package com.telrelor.network;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Network Request Launcher Interface Definition
 */
public interface INetworkRequestLauncher {

	/**
	 * Executes a network request asynchronously, invokes callback handlers on
	 * success or failure.
	 * 
	 * @param networkRequest
	 *            a NetworkRequest
	 */
	public abstract void executeRequest(NetworkRequest networkRequest);

	/**
	 * Executes a network request synchronously for when they're no way to
	 * invoke callbacks asynchronously. A NetworkResponse is the result of this
	 * request if no client or IOexception are encountered.
	 * 
	 * @param networkRequest
	 *            a NetworkRequest
	 * @return NetworkResponse
	 * @throws ClientProtocolException
	 *             client error
	 * @throws IOException
	 *             I/O error
	 */
	NetworkResponse executeRequestSynchronously(NetworkRequest networkRequest)
			throws ClientProtocolException, IOException;

	/**
	 * Flags a network request for cancellation. If a request is in queue, it
	 * will be discarded.
	 * 
	 * @param networkRequest
	 */
	public abstract void cancelRequest(NetworkRequest networkRequest);

}
