/*
 * Gives tests one shared local radio server: it reuses any server already accepting on the default
 * port, otherwise starts RadioServer in this JVM and keeps it in a static field so later calls
 * skip the probe.
 */
package com.fennenix.maneledemanele;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import stubs.RadioServer;

/** Makes sure the local radio server (stubs/RadioServer.java) answers on localhost:8000 for a test. */
final class LocalRadio {

	private static RadioServer server;

	private LocalRadio() {
	}

	/** Uses an instance already listening on port 8000, else starts one in this JVM (once). */
	static synchronized void ensureRunning() {
		if (server != null || accepts(RadioServer.DEFAULT_BASE_PORT)) {
			return;
		}
		try {
			server = RadioServer.start(RadioServer.DEFAULT_BASE_PORT);
		} catch (IOException e) {
			// Turns a startup failure into an unchecked exception that fails the calling test.
			throw new IllegalStateException("cannot start the local radio server", e);
		}
	}

	private static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			// Uses a 500 ms connect timeout. A refused or timed-out connection both count as not
			// listening.
			socket.connect(new InetSocketAddress("localhost", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
