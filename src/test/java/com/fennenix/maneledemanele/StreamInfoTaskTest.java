/*
 * Checks the error code StreamInfoTask reports for each failing status fetch, each time followed
 * by the empty result. A 404 page and text that is no URL both give -3, a 200 page that is no
 * status gives -1, and a port with no listener gives -2.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.WebPageServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	/** Records what a task tells its listener, in order. */
	private static final class Recorder implements StreamInfoTask.ResolveListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onResolved(TrackResult result) {
			// Compared by reference with TrackResult.empty(), so only that very object is recorded
			// as empty.
			calls.add(result == TrackResult.empty() ? "empty" : "resolved");
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	}

	private static Recorder run(String url) throws Exception {
		Recorder recorder = new Recorder();
		StreamInfoTask task = new StreamInfoTask(recorder);
		task.execute(url);
		// Blocks until the background work ends, at most 20 s. The main looper is then idled so
		// callbacks posted there run before the recorder is read.
		task.get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return recorder;
	}

	@Test
	public void failuresGiveTheUrlAndCodeThenTheEmptyResult() throws Exception {
		WebPageServer notFound = WebPageServer.start(404, "<html><body>404 Not Found</body></html>");
		WebPageServer otherPage = WebPageServer.start(200, "<html><body>Welcome</body></html>");
		int closedPort;
		// A free port is taken and closed again, so the later connection finds no listener there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			String url = "http://localhost:" + notFound.port() + "/stream";
			assertEquals(List.of(url + " -3", "empty"), run(url).calls);
			url = "http://localhost:" + otherPage.port() + "/stream";
			assertEquals(List.of(url + " -1", "empty"), run(url).calls);
		} finally {
			notFound.stop();
			otherPage.stop();
		}
		String url = "http://localhost:" + closedPort + "/stream";
		assertEquals(List.of(url + " -2", "empty"), run(url).calls);
		assertEquals(List.of("not a url -3", "empty"), run("not a url").calls);
	}
}
