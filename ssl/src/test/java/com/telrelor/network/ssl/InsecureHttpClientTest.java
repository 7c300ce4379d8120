package com.telrelor.network.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An HttpsServer with the key in server.jks, whose certificate names
 * test-server, a name no host has; trusted.jks holds only that certificate,
 * other.jks another key. All three have the password changeit.
 */
@RunWith(RobolectricTestRunner.class)
public class InsecureHttpClientTest {

	/**
	 * Arbitrary resource ids; the Resources below tells them apart only by TYPE_ID.
	 */
	private static final int TYPE_ID = 1;
	private static final int PASSWORD_ID = 2;
	private static final int FILE_ID = 3;
	private static final String PASSWORD = "changeit";

	private HttpsServer mServer;

	@Before
	public void startServer() throws Exception {
		KeyStore serverKey = KeyStore.getInstance("JKS");
		serverKey.load(getClass().getResourceAsStream("/server.jks"), PASSWORD.toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(serverKey, PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		mServer.createContext("/", exchange -> {
			byte[] body = "secure page".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/** Loads the keystore as an app does, from resources that serve it */
	private static KeyStore loadKeyStore(final String type, final String file) {
		Context application = RuntimeEnvironment.getApplication();
		Resources base = application.getResources();
		final Resources resources = new Resources(base.getAssets(),
				base.getDisplayMetrics(), base.getConfiguration()) {

			@Override
			public String getString(int id) {
				// Any id other than TYPE_ID gets the password, so PASSWORD_ID works without being
				// checked.
				return id == TYPE_ID ? type : PASSWORD;
			}

			@Override
			public InputStream openRawResource(int id) {
				// Any raw resource id opens the chosen file from the test classpath.
				return InsecureHttpClientTest.class.getResourceAsStream("/" + file);
			}
		};
		// Wraps the application so that only getResources is replaced.
		Context context = new ContextWrapper(application) {

			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// Returns the loaded keystore, or null when it cannot be loaded, as the last test expects.
		return CertifyingKeyStore.setInstance(context, TYPE_ID, PASSWORD_ID, FILE_ID);
	}

	private String get() throws Exception {
		HttpGet get = new HttpGet("https://127.0.0.1:" + mServer.getAddress().getPort() + "/");
		// A new client is built for each request, after the test has set the keystore instance.
		return EntityUtils.toString(new InsecureHttpClient(new BasicHttpParams())
				.execute(get).getEntity());
	}

	@Test
	public void clientTrustsTheServerThatTheKeystoreHolds() throws Exception {
		KeyStore keyStore = loadKeyStore("JKS", "trusted.jks");

		assertSame(keyStore, CertifyingKeyStore.getInstance());
		assertTrue(keyStore.containsAlias("server"));
		assertEquals("secure page", get());
	}

	@Test(expected = SSLException.class)
	public void serverThatTheKeystoreLacksIsRefused() throws Exception {
		// other.jks lacks the server's certificate, so the handshake is expected to fail.
		loadKeyStore("JKS", "other.jks");
		get();
	}

	@Test
	public void unknownKeystoreTypeGivesNull() {
		// An unknown keystore type yields null, and getInstance then also gives null.
		assertNull(loadKeyStore("NO-SUCH-TYPE", "trusted.jks"));
		assertNull(CertifyingKeyStore.getInstance());
	}

}
