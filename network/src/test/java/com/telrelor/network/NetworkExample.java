package com.telrelor.network;

import com.telrelor.network.NetworkRequest.RequestType;

import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: GETs the url given as -Durl through the launcher and prints the
 * result. Run it with
 * mvn -q test -pl network -Dtest=NetworkExample -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample {

	@Test
	public void get() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// The callbacks run on another thread. The latch holds the test until one of them fires.
		NetworkRequestLauncher.getInstance().executeRequest(
				new NetworkRequest(RequestType.GET, System.getProperty("url")) {

					public void onSuccess(NetworkResponse networkResponse) {
						System.out.println(networkResponse.getStatus());
						Scanner body = new Scanner(networkResponse.getInputStream(), "UTF-8");
						// With \\A as delimiter the whole body is one token. An empty body prints
						// an empty line.
						System.out.println(body.useDelimiter("\\A").hasNext() ? body.next() : "");
						done.countDown();
					}

					public void onFailure(NetworkError networkError) {
						System.out.println(networkError.getException());
						done.countDown();
					}
				});
		// Returns after 30 seconds even with no callback.
		done.await(30, TimeUnit.SECONDS);
	}

}
