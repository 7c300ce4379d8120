/*
 * Tests the request launcher end to end against a local HttpServer on a free port. Each test
 * builds Recorder requests, hands them to the launcher, waits on the Recorder's latch, then
 * compares what the callbacks received with what handle recorded in mArrivals and mHeaders. The
 * handler's answer depends on the path: it can hold the response on a semaphore, gzip the body,
 * send a Basic challenge, set a cookie or answer 204. Holding four /block requests fills the
 * launcher's four slots, so later requests stay queued, which is how the cancellation and priority
 * tests observe the queue; stopServer releases the gate so no handler is left waiting.
 */
package com.telrelor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telrelor.network.NetworkRequest.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sends requests through NetworkRequestLauncher.getInstance() to a local
 * HttpServer, which notes what arrives: "METHOD path body", in order.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestLauncherTest {

	private final INetworkRequestLauncher mLauncher = NetworkRequestLauncher
			.getInstance();
	/**
	 * One entry per request the server handled, in arrival order, as "METHOD path body"; a
	 * blocking queue so tests can take() and wait for the handler thread.
	 */
	private final BlockingQueue<String> mArrivals = new LinkedBlockingQueue<String>();
	/**
	 * Keyed by path, so a later request to the same path replaces the earlier entry, e.g. the
	 * retried /auth request overwrites the challenged one.
	 */
	private final Map<String, Headers> mHeaders = new ConcurrentHashMap<String, Headers>();
	/**
	 * Starts with no permits, so every /block handler waits until a test or stopServer releases
	 * one.
	 */
	private final Semaphore mGate = new Semaphore(0);
	private HttpServer mServer;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back from getAddress().
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange can run on its own thread, so four handlers waiting on mGate do not keep
		// the server from answering /cancelled, /after, /high or /low.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	@After
	public void stopServer() {
		// Releases more permits than any test blocks, so no /block handler is still waiting when
		// the server stops.
		mGate.release(100);
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Headers headers = exchange.getRequestHeaders();
		// The arrival is recorded before any answer is sent, so fillSlots sees a blocked request
		// arrive even though its response is withheld; an empty body leaves a trailing space, e.g.
		// "GET /block ".
		mHeaders.put(path, headers);
		mArrivals.add(exchange.getRequestMethod() + " " + path + " "
				+ read(exchange.getRequestBody()));
		byte[] body = "hello".getBytes("UTF-8");
		int status = 200;
		// Blocks only after the arrival is recorded, holding one launcher slot until a permit is
		// released.
		if (path.equals("/block")) {
			mGate.acquireUninterruptibly();
		} else if (path.equals("/gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(body);
			gzip.close();
			body = zipped.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		} else if (path.equals("/auth")
				&& !"Basic dXNlcjpzZWNyZXQ=".equals(headers.getFirst("Authorization"))) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
		} else if (path.equals("/login")) {
			// The cookie that cookieGoesWithTheNextRequest expects back on /item.
			exchange.getResponseHeaders().add("Set-Cookie", "session=42; Path=/");
		} else if (path.equals("/item")) {
			status = 204;
			body = new byte[0];
		}
		// For HttpServer a length of -1 means no body at all, while 0 would mean a chunked body of
		// unknown length, so the 204 must use -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Reads to end of stream and decodes as UTF-8; used on the server for request bodies and in
	 * tests for response bodies.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private String url(String path) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	/**
	 * Binds a free port and closes it at once, so nothing listens there and a connection is
	 * refused; the closed socket still reports the port it had.
	 */
	private static String refusedUrl() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** A request that keeps what its callbacks receive */
	private static class Recorder extends NetworkRequest {
		/**
		 * Counted down by whichever callback fires; getCount stays 1 when neither ran, and await
		 * fails the test after 10 seconds.
		 */
		final CountDownLatch mDone = new CountDownLatch(1);
		volatile NetworkResponse mResponse;
		volatile NetworkError mError;

		Recorder(RequestType requestType, String url) {
			super(requestType, url);
		}

		public void onSuccess(NetworkResponse networkResponse) {
			mResponse = networkResponse;
			mDone.countDown();
		}

		public void onFailure(NetworkError networkError) {
			mError = networkError;
			mDone.countDown();
		}

		Recorder await() throws InterruptedException {
			assertTrue("no callback", mDone.await(10, TimeUnit.SECONDS));
			return this;
		}

		/**
		 * Asserts there was no error before reading, so a failure shows as that assertion and not
		 * as a read error.
		 */
		String body() throws IOException {
			assertNull(mError);
			return read(mResponse.getInputStream());
		}
	}

	private Recorder launch(RequestType requestType, String path) {
		Recorder request = new Recorder(requestType, url(path));
		mLauncher.executeRequest(request);
		return request;
	}

	@Test
	public void asynchronousRequestSendsItsPartsAndGetsTheResponse()
			throws Exception {
		Recorder request = new Recorder(RequestType.POST, url("/form"));
		request.setUserAgent("Tester/1.0");
		request.setHeaderParams(Collections.singletonMap("X-Token", "abc"));
		request.setBodyParams(Arrays.<NameValuePair> asList(
				new BasicNameValuePair("a", "1"), new BasicNameValuePair("b", "two")));
		// Form parameters are sent URL-encoded in list order, giving the recorded body a=1&b=two.
		mLauncher.executeRequest(request);

		assertEquals("hello", request.await().body());
		assertEquals(200, request.mResponse.getStatus().getStatusCode());
		assertEquals("POST /form a=1&b=two", mArrivals.take());
		assertEquals("Tester/1.0", mHeaders.get("/form").getFirst("User-Agent"));
		assertEquals("abc", mHeaders.get("/form").getFirst("X-Token"));
	}

	@Test
	public void putSendsBodyData() throws Exception {
		Recorder request = new Recorder(RequestType.PUT, url("/data"));
		request.setBodyData("{\"k\":1}");
		mLauncher.executeRequest(request);

		request.await();
		assertEquals("PUT /data {\"k\":1}", mArrivals.take());
	}

	@Test
	public void gzipBodyIsDecoded() throws Exception {
		assertEquals("hello", launch(RequestType.GET, "/gzip").await().body());
	}

	@Test
	public void credentialsAnswerBasicChallenge() throws Exception {
		Recorder request = new Recorder(RequestType.GET, url("/auth"));
		request.setCredentials(new UsernamePasswordCredentials("user", "secret"));
		mLauncher.executeRequest(request);

		request.await();
		assertEquals(200, request.mResponse.getStatus().getStatusCode());
		// Two arrivals: the first request without credentials gets 401, the retry with them gets
		// 200.
		assertEquals(2, mArrivals.size());
	}

	@Test
	public void cookieGoesWithTheNextRequest() throws Exception {
		launch(RequestType.GET, "/login").await();
		assertEquals("", launch(RequestType.DELETE, "/item").await().body());

		// Index 1 because /login arrived first; the DELETE had no body, hence the trailing space.
		assertEquals("DELETE /item ", mArrivals.toArray()[1]);
		// Only the cookie's name and value come back, without its Path attribute.
		assertEquals("session=42", mHeaders.get("/item").getFirst("Cookie"));
	}

	@Test
	public void refusedConnectionCallsOnFailure() throws Exception {
		Recorder request = new Recorder(RequestType.GET, refusedUrl());
		mLauncher.executeRequest(request);

		request.await();
		assertNull(request.mResponse);
		// The status is null because the connection was refused and no response came.
		assertNull(request.mError.getStatus());
		assertTrue(request.mError.getException() instanceof ConnectException);
	}

	@Test
	public void synchronousRequestReturnsTheResponseOrThrows() throws Exception {
		NetworkResponse response = mLauncher
				.executeRequestSynchronously(new Recorder(RequestType.GET, url("/sync")));
		assertEquals("hello", read(response.getInputStream()));

		try {
			// The synchronous call throws the I/O failure itself instead of calling onFailure, so
			// the ConnectException is caught here.
			mLauncher.executeRequestSynchronously(new Recorder(RequestType.GET,
					refusedUrl()));
			fail("no IOException");
		} catch (ConnectException expected) {
			// the connection was refused
		}
	}

	/**
	 * Answers one request on its own kept-alive connection, then waits for
	 * the client to close it
	 */
	private static Future<Boolean> answerOnce(final ServerSocket server) {
		// Reads byte by byte until the four bytes CRLF CRLF that end the request headers,
		// resetting the match count on any other byte.
		FutureTask<Boolean> answer = new FutureTask<Boolean>(() -> {
			Socket socket = server.accept();
			socket.setSoTimeout(5000);
			InputStream in = socket.getInputStream();
			for (int ends = 0; ends < 4;) {
				ends = in.read() == "\r\n\r\n".charAt(ends) ? ends + 1 : 0;
			}
			// The response gives Content-Length 2 and no Connection: close, so the connection
			// stays open unless the client closes it.
			socket.getOutputStream().write(
					"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("UTF-8"));
			try {
				// read returns -1 only once the client closes the socket; if nothing comes within
				// the 5 second timeout the answer is false.
				return in.read() == -1;
			} catch (SocketTimeoutException e) {
				return false;
			}
		});
		// Runs on its own thread so the test can send its request meanwhile; closed.get() waits
		// for the verdict.
		new Thread(answer).start();
		return answer;
	}

	@Test
	public void eachRequestClosesItsConnection() throws Exception {
		ServerSocket server = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
		Future<Boolean> closed = answerOnce(server);
		assertEquals("ok", read(mLauncher.executeRequestSynchronously(
				new Recorder(RequestType.GET, url)).getInputStream()));
		assertTrue("synchronous request left its connection open", closed.get());

		closed = answerOnce(server);
		Recorder request = new Recorder(RequestType.GET, url);
		mLauncher.executeRequest(request);
		// Checked before the callback is awaited, since the connection must close whether or not
		// the callback has run yet.
		assertTrue("asynchronous request left its connection open", closed.get());
		assertEquals("ok", request.await().body());
		server.close();
	}

	/** Fills the launcher's four slots with requests that wait on mGate */
	private Recorder[] fillSlots() throws InterruptedException {
		// Launches four blocking requests, the number of slots the launcher is expected to run at
		// once, and waits until all four reach the server so the requests that follow stay queued.
		Recorder[] blocked = new Recorder[4];
		for (int i = 0; i < blocked.length; i++) {
			blocked[i] = launch(RequestType.GET, "/block");
		}
		for (int i = 0; i < blocked.length; i++) {
			// poll with a timeout returns null, failing the assertion instead of hanging, if fewer
			// than four arrive.
			assertEquals("GET /block ", mArrivals.poll(10, TimeUnit.SECONDS));
		}
		return blocked;
	}

	private void emptySlots(Recorder[] blocked) throws InterruptedException {
		// One permit per blocked request, then waits for every callback so the launcher's slots
		// are free for the next test.
		mGate.release(blocked.length);
		for (Recorder request : blocked) {
			request.await();
		}
	}

	@Test
	public void cancelledQueuedRequestIsDropped() throws Exception {
		Recorder[] blocked = fillSlots();
		Recorder cancelled = launch(RequestType.GET, "/cancelled");
		Recorder after = new Recorder(RequestType.GET, url("/after"));
		// Priority -1 puts /after behind /cancelled (priority 0), so /after runs only once
		// /cancelled has left the queue; seeing /after arrive first and /cancelled's callbacks
		// never fire shows it was dropped, not delayed.
		after.setPriority(-1);
		mLauncher.executeRequest(after);
		mLauncher.cancelRequest(cancelled);

		// Frees exactly one slot, so queued requests leave one at a time in queue order.
		mGate.release();
		after.await();
		assertEquals("GET /after ", mArrivals.take());
		assertEquals(1, cancelled.mDone.getCount());
		emptySlots(blocked);
	}

	@Test
	public void higherPriorityLeavesTheQueueFirst() throws Exception {
		Recorder[] blocked = fillSlots();
		Recorder low = launch(RequestType.GET, "/low");
		Recorder high = new Recorder(RequestType.GET, url("/high"));
		// Queued after /low, but priority 5 beats 0, so /high takes the single freed slot and /low
		// runs after it.
		high.setPriority(5);
		mLauncher.executeRequest(high);

		mGate.release();
		low.await();
		high.await();
		assertEquals("GET /high ", mArrivals.take());
		assertEquals("GET /low ", mArrivals.take());
		emptySlots(blocked);
	}

}
