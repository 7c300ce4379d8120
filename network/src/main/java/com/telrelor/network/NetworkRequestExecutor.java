package com.telrelor.network;

import com.telrelor.network.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Executes a network request based on information found in the NetworkRequest
 * passed in, either synchronously or asynchronously.
 * 
 */
class NetworkRequestExecutor {

	private static final String USER_AGENT_HEADER = "User-Agent";

	/**
	 * Shared by every client this executor builds, so a cookie set by one response goes with the
	 * next request.
	 */
	private CookieStore mCookieStore = new BasicCookieStore();

	/**
	 * Set a custom cookie store for this request execution
	 * 
	 * @param cookieStore
	 */
	public void setCookieStore(CookieStore cookieStore) {
		mCookieStore = cookieStore;
	}

	/**
	 * Execute this request synchronously
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @return NetworkResponse
	 * @throws ClientProtocolException
	 *             Client error
	 * @throws IOException
	 *             IOException
	 */
	public NetworkResponse executeRequest(final NetworkRequest networkRequest)
			throws ClientProtocolException, IOException {
		// A fresh client per call. The shutdown in finally closes its connections even when the
		// call throws.
		HttpClient httpClient = generateDefaultHttpClient(networkRequest);
		try {
			return performNetworkCall(networkRequest, httpClient);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Execute this request and report the result through the request's
	 * callbacks
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @param completionListener
	 *            RequestCompletionListener
	 */
	public void executeRequest(final NetworkRequest networkRequest,
			final RequestCompletionListener completionListener) {
		// A request cancelled before it starts gets no callback, but the listener is still told.
		if (networkRequest.isCancelled()) {
			if (completionListener != null) {
				completionListener.onRequestCompleted();
			}
			return;
		}
		Exception networkException = null;
		NetworkResponse networkResponse = null;
		HttpClient httpClient = generateDefaultHttpClient(networkRequest);
		try {
			networkResponse = performNetworkCall(networkRequest, httpClient);
			// A request cancelled during the call gets neither callback.
			if (!networkRequest.isCancelled() && networkResponse != null) {
				networkRequest.onSuccess(networkResponse);
			}
		} catch (Exception e) {
			// This also catches what onSuccess throws; onFailure then gets that response's status.
			networkException = e;
		} finally {
			// Connections close before onFailure and the listener run.
			httpClient.getConnectionManager().shutdown();
			if (networkException != null && !networkRequest.isCancelled()) {
				StatusLine httpStatus = networkResponse == null ? null
						: networkResponse.getStatus();
				networkRequest.onFailure(new NetworkError(httpStatus,
						networkException));
			}
			if (completionListener != null) {
				completionListener.onRequestCompleted();
			}
		}
	}

	/**
	 * Performs the actual network call based on information in the http client
	 * and the request passed in
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @param httpClient
	 *            HttpClient
	 * @return NetworkResponse
	 * @throws ClientProtocolException
	 *             Client Error
	 * @throws IOException
	 *             Throws IOException
	 */
	private static NetworkResponse performNetworkCall(
			final NetworkRequest networkRequest, final HttpClient httpClient)
			throws ClientProtocolException, IOException {
		HttpUriRequest httpRequest = generateHttpRequest(networkRequest);
		HttpResponse response = httpClient.execute(httpRequest);
		// The body is read in full here, so the stream stays readable after the connection manager
		// shuts down.
		InputStream inputStream = getInputStream(response);
		StatusLine httpStatus = response.getStatusLine();
		return new NetworkResponse(inputStream, httpStatus);
	}

	/**
	 * Generates the HttpUriRequest based on the Http method specified, sets all
	 * the necessary parameters, headers and POST/PUT data
	 * 
	 * @param networkRequest
	 *            network request info
	 * @return HttpUriRequest
	 * @throws UnsupportedEncodingException
	 *             Unsupported encoding
	 */
	private static HttpUriRequest generateHttpRequest(
			final NetworkRequest networkRequest)
			throws UnsupportedEncodingException {

		String url = networkRequest.getUrl();
		Logger.debug("url: " + url);

		HttpUriRequest httpRequest = null;
		switch (networkRequest.getRequestType()) {
		case POST:
			httpRequest = new HttpPost(url);
			setPutOrPostParams(networkRequest, httpRequest);
			break;
		case DELETE:
			httpRequest = new HttpDelete(url);
			break;
		case PUT:
			httpRequest = new HttpPut(url);
			setPutOrPostParams(networkRequest, httpRequest);
			break;
		// Any type not matched above is sent as GET.
		default: // GET
			httpRequest = new HttpGet(url);
			break;
		}

		// setHeader replaces, while the custom headers below use addHeader. A User-Agent among
		// them is therefore sent as a second header.
		if (networkRequest.hasUserAgent()) {
			httpRequest.setHeader(USER_AGENT_HEADER,
					networkRequest.getUserAgent());
		}

		if (networkRequest.hasHeaders()) {
			setHeaders(networkRequest, httpRequest);
		}

		return httpRequest;
	}

	/**
	 * Set the headers from the network request into the HttpUriRequest
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @param httpRequest
	 *            HttpUriRequest
	 */
	private static void setHeaders(final NetworkRequest networkRequest,
			HttpUriRequest httpRequest) {
		Map<String, String> headers = networkRequest.getHeaderParams();
		for (String key : headers.keySet()) {
			String value = headers.get(key);
			httpRequest.addHeader(key, value);
		}
	}

	/**
	 * Set POST and PUT requests body data and parameters
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @param httpUriRequest
	 *            HttpUriRequest
	 * @throws UnsupportedEncodingException
	 *             Unsupported encoding
	 */
	private static void setPutOrPostParams(
			final NetworkRequest networkRequest,
			final HttpUriRequest httpUriRequest)
			throws UnsupportedEncodingException {

		// Only called for POST and PUT, whose requests both extend this base.
		HttpEntityEnclosingRequestBase post = (HttpEntityEnclosingRequestBase) httpUriRequest;
		// Form parameters win over body data. With neither set, the request has no body.
		if (networkRequest.hasBodyParameters()) {
			post.setEntity(new UrlEncodedFormEntity(networkRequest
					.getBodyParams()));
		} else if (networkRequest.hasBodyData()) {
			post.setEntity(new StringEntity(networkRequest.getBodyData(),
					"UTF-8"));
		}
	}

	/**
	 * Generates a DefaultHttpClient from the information passed in the
	 * NetworkRequest - i.e. credentials
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @return HttpClient
	 */
	private HttpClient generateDefaultHttpClient(
			final NetworkRequest networkRequest) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (networkRequest.hasCredentials()) {
			// AuthScope.ANY offers these credentials to a challenge from any host, port or realm.
			httpClient
					.getCredentialsProvider()
					.setCredentials(new AuthScope(AuthScope.ANY),
							networkRequest.getCredentials());
		}
		// With a null store the client keeps its own, so cookies last only for this one call.
		if (mCookieStore != null) {
			httpClient.setCookieStore(mCookieStore);
		}
		httpClient.getConnectionManager().closeExpiredConnections();
		return httpClient;
	}

	/**
	 * Return the InputStream from the HttpResponse
	 * 
	 * @param response
	 *            HttpResponse
	 * @return InputStream
	 * @throws ParseException
	 *             Parsing errors
	 * @throws IOException
	 *             I/O Errors
	 */
	private static InputStream getInputStream(final HttpResponse response)
			throws ParseException, IOException {
		InputStream inputStream;
		// A missing entity, as on a 204, becomes zero bytes so callers always get a stream.
		// BufferedHttpEntity copies a streamed body into memory.
		BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(
				response.getEntity() != null ? response.getEntity()
						: new ByteArrayEntity(new byte[0]));
		Header contentEncoding = bufferedHttpEntity.getContentEncoding();
		// A gzip or compress Content-Encoding, in any case, goes through GZIPInputStream. It reads
		// the gzip header at once, so a body that is not gzip fails here with an IOException.
		if (contentEncoding != null
				&& (contentEncoding.getValue().equalsIgnoreCase("gzip") || contentEncoding
						.getValue().equalsIgnoreCase("compress"))) {
			inputStream = new GZIPInputStream(bufferedHttpEntity.getContent());
		} else {
			inputStream = bufferedHttpEntity.getContent();
		}
		return inputStream;
	}

}
