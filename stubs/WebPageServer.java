// Stand-in for a station server that is not a Shoutcast v1 server: a plain web server on localhost.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers every path, /7.html included, with one HTTP status and one HTML page, on the loopback
 * address and a free port. Started in-process by tests: {@code WebPageServer.start(404, page)}.
 */
public final class WebPageServer {

	private final HttpServer server;
	private final AtomicInteger requests;

	private WebPageServer(HttpServer server, AtomicInteger requests) {
		this.server = server;
		this.requests = requests;
	}

	public static WebPageServer start(int status, String page) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new WebPageServer(server, requests);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** How many requests it has answered. */
	public int requests() {
		return requests.get();
	}

	public void stop() {
		server.stop(0);
	}
}
