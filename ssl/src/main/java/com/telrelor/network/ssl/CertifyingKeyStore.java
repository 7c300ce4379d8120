/*
 * Loads a KeyStore from an Android raw resource, with its type and password taken from string
 * resources, and keeps it in one static field that getInstance returns. getInstance yields null
 * until setInstance has run.
 */
package com.telrelor.network.ssl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class CertifyingKeyStore {
	/**
	 * Shared by every caller and overwritten by each setInstance call.
	 */
	private static KeyStore keyStore = null;
	
	public static KeyStore getInstance() {
		return keyStore;
	}
	
	public static KeyStore setInstance(Context context, int keystoreTypeStringResourceId, int keystoreSecretStringResourceId, int keystoreFileRawResourceId) {
		KeyStore keyStore = null;
		try {
			// If no provider supports the named type, KeyStoreException skips the rest and null is
			// stored.
			keyStore = KeyStore.getInstance(context.getString(keystoreTypeStringResourceId));
			InputStream in = context.getResources().openRawResource(keystoreFileRawResourceId);
				try {
				    // Load failures are only printed, so a KeyStore that was created but never
				    // loaded can still be stored and returned.
				    keyStore.load(in, context.getString(keystoreSecretStringResourceId).toCharArray());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (CertificateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
				    try { 
				    	in.close(); 
				    } catch (IOException ioe) {
				    	// ignore
				    }
				}
		} catch (KeyStoreException e) {
			// ignore
		}
		// Assigned even when null, which replaces any store loaded by an earlier call.
		CertifyingKeyStore.keyStore = keyStore;
		return keyStore;
	}
}
