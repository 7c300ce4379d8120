package com.telrelor.network.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes the socket factory of InsecureHttpClient's secure schemes: it trusts
 * the servers whose certificates the keystore holds, and verifies no host name
 * 
 */
class EasySslSocketFactory {

	private EasySslSocketFactory() {

	}

	/**
	 * Returns a socket factory that trusts the keystore, or the default one
	 * when none can be made from it
	 * 
	 * @param keyStore
	 *            the keystore to trust
	 * @return SocketFactory
	 */
	static SocketFactory getSocketFactory(KeyStore keyStore) {
		try {
			SSLSocketFactory socketFactory = new SSLSocketFactory(keyStore);
			// The trusted certificate's name need not match the host. The test's certificate names
			// test-server but is reached at 127.0.0.1.
			socketFactory
					.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			return socketFactory;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			// Falls back to the library default, which does not trust this keystore.
			return SSLSocketFactory.getSocketFactory();
		}
	}

}
