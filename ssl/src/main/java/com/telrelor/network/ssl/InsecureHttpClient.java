/*
 * Extends the Apache HttpClient so that secure schemes go through a socket factory built from the
 * shared CertifyingKeyStore. The constructor builds that factory once, and
 * createClientConnectionManager registers it under three scheme names beside plain HTTP. The
 * factory uses whatever store getInstance holds when the client is constructed, so a later
 * setInstance call does not change an existing client.
 */
package com.telrelor.network.ssl;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class InsecureHttpClient extends DefaultHttpClient {
	private static final String HTTP_PROTOCOL = "HTTP";
	private static final String HTTPS_PROTOCOL = "HTTPS";
	private static final String SSL_PROTOCOL = "SSL";
	private static final String TSL_PROTOCOL = "TSL";
	private SocketFactory sslSocketFactory = null;

	public InsecureHttpClient(HttpParams httpParams) {
		super(httpParams);
		// If setInstance has not run yet, the null from getInstance is passed on as is.
		sslSocketFactory = EasySslSocketFactory.getSocketFactory(CertifyingKeyStore.getInstance());
	}

	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme(HTTP_PROTOCOL, PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme(HTTPS_PROTOCOL, sslSocketFactory, 443));
		// SSL and TSL share the same factory and default port 8000, which applies when a URI with
		// either scheme gives no port.
		registry.register(new Scheme(SSL_PROTOCOL, sslSocketFactory, 8000));
		registry.register(new Scheme(TSL_PROTOCOL, sslSocketFactory, 8000));
		// The thread-safe manager lets several threads send requests through this client with the
		// same registry.
		return new ThreadSafeClientConnManager(getParams(), registry);
	}
}
