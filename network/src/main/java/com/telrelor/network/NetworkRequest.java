package com.telrelor.network;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;

/**
 * A network request handed to the INetworkRequestLauncher: what to send, and
 * the callbacks that receive the result. Requests with a higher priority
 * leave the launcher's queue first.
 * 
 */
public abstract class NetworkRequest implements Comparable<NetworkRequest> {

	/**
	 * The HTTP methods a request can use
	 */
	public enum RequestType {
		GET, POST, PUT, DELETE
	}

	private final RequestType mRequestType;
	private final String mUrl;
	/**
	 * Defaults to 0. Negative values are allowed and sort after the default.
	 */
	private int mPriority;
	private String mUserAgent;
	private Map<String, String> mHeaderParams;
	private List<NameValuePair> mBodyParams;
	private String mBodyData;
	private Credentials mCredentials;
	/**
	 * Volatile because cancel() may run on a different thread from the one that executes the
	 * request and reads this flag.
	 */
	private volatile boolean mCancelled;

	/**
	 * Creates a request with the default priority 0
	 * 
	 * @param requestType
	 *            the HTTP method
	 * @param url
	 *            the url to call
	 */
	public NetworkRequest(RequestType requestType, String url) {
		mRequestType = requestType;
		mUrl = url;
	}

	/**
	 * Called with the response once the request has completed
	 * 
	 * @param networkResponse
	 *            NetworkResponse
	 */
	public abstract void onSuccess(NetworkResponse networkResponse);

	/**
	 * Called when the request could not be completed
	 * 
	 * @param networkError
	 *            NetworkError
	 */
	public abstract void onFailure(NetworkError networkError);

	/**
	 * @return RequestType the HTTP method
	 */
	public RequestType getRequestType() {
		return mRequestType;
	}

	/**
	 * @return String the url to call
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * Sets the priority; a higher priority leaves the queue first
	 * 
	 * @param priority
	 */
	public void setPriority(int priority) {
		mPriority = priority;
	}

	/**
	 * Orders the higher priority first
	 */
	public int compareTo(NetworkRequest another) {
		// The arguments are swapped so a higher priority sorts first: priority 5 against 0 gives
		// compare(0, 5) = -1. Integer.compare avoids the overflow that subtraction would hit, e.g.
		// MIN_VALUE minus 1. Equal priorities give 0, so their order is left to the queue.
		return Integer.compare(another.mPriority, mPriority);
	}

	/**
	 * @param userAgent
	 *            the User-Agent header to send
	 */
	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/**
	 * @return boolean whether a user agent is set
	 */
	public boolean hasUserAgent() {
		return mUserAgent != null;
	}

	/**
	 * @return String the user agent
	 */
	public String getUserAgent() {
		return mUserAgent;
	}

	/**
	 * @param headerParams
	 *            the headers to send, by name
	 */
	public void setHeaderParams(Map<String, String> headerParams) {
		mHeaderParams = headerParams;
	}

	/**
	 * @return boolean whether headers are set
	 */
	public boolean hasHeaders() {
		// Only null counts as unset, so an empty map still reports true.
		return mHeaderParams != null;
	}

	/**
	 * @return Map the headers, by name
	 */
	public Map<String, String> getHeaderParams() {
		return mHeaderParams;
	}

	/**
	 * @param bodyParams
	 *            the form parameters of a POST or PUT
	 */
	public void setBodyParams(List<NameValuePair> bodyParams) {
		mBodyParams = bodyParams;
	}

	/**
	 * @return boolean whether form parameters are set
	 */
	public boolean hasBodyParameters() {
		// Null means unset. When set, form parameters win over body data.
		return mBodyParams != null;
	}

	/**
	 * @return List the form parameters
	 */
	public List<NameValuePair> getBodyParams() {
		return mBodyParams;
	}

	/**
	 * @param bodyData
	 *            the body of a POST or PUT, used when no form parameters are
	 *            set
	 */
	public void setBodyData(String bodyData) {
		mBodyData = bodyData;
	}

	/**
	 * @return boolean whether body data is set
	 */
	public boolean hasBodyData() {
		return mBodyData != null;
	}

	/**
	 * @return String the body data
	 */
	public String getBodyData() {
		return mBodyData;
	}

	/**
	 * @param credentials
	 *            the credentials that answer an authentication challenge
	 */
	public void setCredentials(Credentials credentials) {
		mCredentials = credentials;
	}

	/**
	 * @return boolean whether credentials are set
	 */
	public boolean hasCredentials() {
		return mCredentials != null;
	}

	/**
	 * @return Credentials the credentials
	 */
	public Credentials getCredentials() {
		return mCredentials;
	}

	/**
	 * Flags this request for cancellation
	 */
	public void cancel() {
		// Only sets the flag. A call already on the wire runs on, and the executor then skips the
		// callbacks.
		mCancelled = true;
	}

	/**
	 * @return boolean whether the request is flagged for cancellation
	 */
	public boolean isCancelled() {
		return mCancelled;
	}

}
