/*
 * Builds a status-page URL on the stream's host and port, fetches it, and parses its body into a
 * TrackResult. Every failure becomes a negative Integer instead. onPostExecute tells the two cases
 * apart only by the result's type.
 */
package com.fennenix.maneledemanele;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the Shoutcast v1 status page (/7.html) of a stream's server. Executed with the stream URL.
 * The page body is "current,status,peak,max,unique,bitrate,song title".
 */
final class StreamInfoTask extends InfoTask {

	/**
	 * Told on the main thread: on a failure onError(url, code) and then onResolved(TrackResult.empty()),
	 * else onResolved(result). url is the one the task was executed with. Codes: -1 the page is not
	 * a status page; -2 the server could not be read (no connection, time-out); -3 no status URL can
	 * be made from the URL, or the server does not serve the status page (an HTTP status other than 200).
	 */
	interface ResolveListener {
		void onResolved(TrackResult result);

		void onError(String url, int code);
	}

	private static final int TIMEOUT_MS = 15000;
	/** A status page is far shorter; more is a stream or another page. */
	private static final int MAX_PAGE_BYTES = 16384;

	private final ResolveListener listener;
	/**
	 * Set by doInBackground so onPostExecute can hand the same URL to onError.
	 */
	private String url;

	StreamInfoTask(ResolveListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		URL statusUrl;
		try {
			URL stream = new URL(url);
			if (stream.getHost().length() == 0) {
				return -3;
			}
			// When the stream URL gives no port, getPort returns -1, which carries over so the
			// request uses HTTP's default port. The scheme is always http, whatever the stream
			// used.
			statusUrl = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
		} catch (MalformedURLException e) {
			return -3;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				// A Shoutcast v1 server answers anything but a browser with the stream itself.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -3;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return -2;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof TrackResult) {
			listener.onResolved((TrackResult) result);
		} else {
			listener.onError(url, (Integer) result);
			listener.onResolved(TrackResult.empty());
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The size is checked before each read, so a page can pass the limit by up to one
			// buffer. At 16000 bytes another 4096 may still be appended, giving 20096 before the
			// loop stops.
			while (page.size() <= MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			return page.toString(StandardCharsets.UTF_8.name());
		} finally {
			in.close();
		}
	}

	/** The TrackResult of a status page, or -1 when the page is not one. */
	private static Object parse(String page) {
		// The body tags are searched in a lower-cased copy so that <BODY> matches as well.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = start < 0 ? -1 : lower.indexOf("</body>", start);
		if (end < 0) {
			return -1;
		}
		// The song title is last and may itself hold commas.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		// With limit 7, "3,1,10,100,5,128,A, B" gives seven fields, the last being "A, B". Fewer
		// than seven fields means the page is not a status page.
		if (fields.length < 7) {
			return -1;
		}
		try {
			return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
