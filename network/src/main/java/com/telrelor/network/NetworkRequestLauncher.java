package com.telrelor.network;

import java.io.IOException;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

/**
 * Executes network requests asynchronously
 * 
 */
public class NetworkRequestLauncher implements INetworkRequestLauncher {
	// Size of the worker thread pool
	private final int MAX_THREADS = 10;

	// Maximum number of requests in progress at once
	private final int MAX_REQUEST_COUNT = 4;

	private final PriorityQueue<NetworkRequest> requests = new PriorityQueue<NetworkRequest>();
	private int requestCount;
	private NetworkRequestExecutor mNetworkRequestExecutor = new NetworkRequestExecutor();

	private final ExecutorService mThreadPool = Executors
			.newFixedThreadPool(MAX_THREADS);

	private static NetworkRequestLauncher mInstance = new NetworkRequestLauncher();

	private NetworkRequestLauncher() {

	}

	/**
	 * Returns an instance of NetworkRequestLauncher
	 * 
	 * @return INetworkRequestLauncher
	 */
	public static INetworkRequestLauncher getInstance() {
		return mInstance;
	}

	/**
	 * Adds a request to the priority queue and schedules to be launched ASAP
	 * when space in the requestCount queue is available
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 */
	public synchronized void executeRequest(NetworkRequest networkRequest) {
		requests.add(networkRequest);
		runQueue();
	}

	/**
	 * Executes a request synchronously passing through this request to the
	 * NetworkExecutor. Beware of NetworkOnMainThreadExceptions
	 * 
	 * @param networkRequest
	 *            NetworkRequest
	 * @return NetworkResponse the network response
	 * @throws ClientProtocolException
	 *             Client error
	 * @throws IOException
	 *             Connection issues
	 */
	public NetworkResponse executeRequestSynchronously(
			NetworkRequest networkRequest) throws ClientProtocolException,
			IOException {
		// Bypasses the queue and the in-flight limit, and blocks the calling thread.
		return mNetworkRequestExecutor.executeRequest(networkRequest);
	}

	/**
	 * Sets the cancellation flag for a network request. If it's in the queue,
	 * the request will be discarded. If it's being executed by the executor, it
	 * won't be deleted, just flagged for cancellation
	 */
	public synchronized void cancelRequest(NetworkRequest request) {
		request.cancel();
	}

	/**
	 * Runs the requests queue and checks whether the queue request size allows
	 * execution.
	 */
	private synchronized void runQueue() {
		while (requestCount < MAX_REQUEST_COUNT && !requests.isEmpty()) {
			launchRequest(requests.remove());
		}
	}

	/**
	 * Launches a new thread and executes request in the background
	 * 
	 * @param networkRequest
	 */
	private synchronized void launchRequest(final NetworkRequest networkRequest) {
		// Counted before hand-off, so the runQueue loop sees the slot as taken. At most 4 requests
		// run at once, even though the pool has 10 threads.
		requestCount++;
		mThreadPool.execute(new Runnable() {

			public void run() {
				mNetworkRequestExecutor.executeRequest(networkRequest,
						new RequestCompletionListener() {

							public void onRequestCompleted() {
								// The listener runs on a pool thread, so it locks the same monitor
								// as the synchronized methods. The decrement and the refill then
								// cannot interleave with executeRequest.
								synchronized (NetworkRequestLauncher.this) {
									// Each launched request must report completion exactly once,
									// or its slot is never freed and later requests can stall in
									// the queue.
									requestCount--;
									runQueue();
								}
							}
						});
			}
		});
	}

}
