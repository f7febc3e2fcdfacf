// Stand-in for the stations' Shoutcast v1 streaming servers: serves every station of stubs/stations.txt on localhost.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small Shoutcast-v1-style server, one station per port (base port + the station's place in
 * stubs/stations.txt), on the loopback address only. Each port serves:
 * {@code /stream} (endless silent MPEG-1 Layer III audio at the station's bitrate),
 * {@code /7.html} (current,status,peak,max,unique,bitrate,songtitle with real counts),
 * {@code /listen.pls} (even places) or {@code /listen.m3u} (odd places) naming the stream, and
 * {@code /track.mp3} (an ID3v2.3 tag from the station file, then about 5 s of silent frames).
 * Anything else is 404.
 *
 * Start: {@code java stubs/RadioServer.java [basePort]} (default 8000), from the project root.
 */
public class RadioServer {

	public static final int DEFAULT_BASE_PORT = 8000;
	/** Seconds each song title stays on /7.html before the next one of the station's list. */
	static final int SONG_SECONDS = 30;
	static final int SAMPLE_RATE = 44100;
	static final int SAMPLES_PER_FRAME = 1152;
	/** MPEG-1 Layer III bitrates (kbps) by header index 1..14. */
	static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	static final class Station {
		final int place;
		final String id, name;
		final int bitrate, maxListeners;
		final String trackTitle, trackArtist, trackAlbum, trackYear;
		final List<String> songs;
		int current, peak;
		final Set<String> uniqueClients = ConcurrentHashMap.newKeySet();

		Station(int place, String line) {
			String[] f = line.split("\\|", -1);
			if (f.length != 9) {
				throw new IllegalArgumentException("station line needs 9 fields: " + line);
			}
			this.place = place;
			id = f[0].trim();
			name = f[1].trim();
			bitrate = Integer.parseInt(f[2].trim());
			maxListeners = Integer.parseInt(f[3].trim());
			trackTitle = f[4].trim();
			trackArtist = f[5].trim();
			trackAlbum = f[6].trim();
			trackYear = f[7].trim();
			songs = new ArrayList<>();
			for (String s : f[8].split(";")) {
				if (!s.isBlank()) {
					songs.add(s.trim());
				}
			}
		}

		String currentSong() {
			if (songs.isEmpty()) {
				return "";
			}
			long slot = System.currentTimeMillis() / (SONG_SECONDS * 1000L);
			return songs.get((int) (slot % songs.size()));
		}

		synchronized void listenerJoined(String client) {
			current++;
			peak = Math.max(peak, current);
			uniqueClients.add(client);
		}

		synchronized void listenerLeft() {
			current--;
		}

		synchronized String statusLine() {
			// The second field is always 1 here, whereas a real Shoutcast v1 server reports 0
			// there while no source is connected.
			return current + ",1," + peak + "," + maxListeners + "," + uniqueClients.size() + ","
					+ bitrate + "," + currentSong();
		}
	}

	private final int basePort;
	private final List<Station> stations;
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "radio-client");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running = true;

	private RadioServer(int basePort, List<Station> stations) {
		this.basePort = basePort;
		this.stations = stations;
	}

	/** Starts one listener per station on basePort + place (daemon threads) and returns at once. */
	public static RadioServer start(int basePort) throws IOException {
		RadioServer server = new RadioServer(basePort, readStations(stationFile()));
		try {
			for (Station station : server.stations) {
				ServerSocket socket = new ServerSocket(basePort + station.place, 50, InetAddress.getLoopbackAddress());
				server.listeners.add(socket);
				Thread t = new Thread(() -> server.accept(socket, station), "radio-" + station.id);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			server.stop();
			throw e;
		}
		return server;
	}

	/** Closes every listener and open connection. */
	public void stop() {
		running = false;
		for (ServerSocket socket : listeners) {
			try {
				socket.close();
			} catch (IOException ignored) {
				// already closed
			}
		}
		workers.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int basePort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_BASE_PORT;
		RadioServer server = start(basePort);
		for (Station s : server.stations) {
			System.out.println("http://localhost:" + (basePort + s.place) + "/ " + s.id + " " + s.name);
		}
		System.out.println(server.stations.size() + " stations running; Ctrl-C stops.");
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			server.stop();
		}
	}

	static Path stationFile() throws IOException {
		for (Path p : new Path[] {Path.of("stubs", "stations.txt"), Path.of("stations.txt")}) {
			if (Files.isRegularFile(p)) {
				return p;
			}
		}
		throw new IOException("stubs/stations.txt not found (start from the project root)");
	}

	static List<Station> readStations(Path file) throws IOException {
		List<Station> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				list.add(new Station(list.size(), line));
			}
		}
		return list;
	}

	private void accept(ServerSocket socket, Station station) {
		while (running) {
			try {
				Socket client = socket.accept();
				workers.execute(() -> serve(client, station));
			} catch (IOException e) {
				if (socket.isClosed()) {
					return;
				}
			}
		}
	}

	private void serve(Socket client, Station station) {
		try (client) {
			client.setSoTimeout(10_000);
			String path = readRequestPath(client.getInputStream());
			OutputStream out = client.getOutputStream();
			if (path == null) {
				return;
			}
			int q = path.indexOf('?');
			if (q >= 0) {
				path = path.substring(0, q);
			}
			String playlist = station.place % 2 == 0 ? "/listen.pls" : "/listen.m3u";
			if (path.equals("/stream")) {
				stream(client, out, station);
			} else if (path.equals("/7.html")) {
				send(out, "200 OK", "text/html", ("<html><body>" + station.statusLine() + "</body></html>")
						.getBytes(StandardCharsets.ISO_8859_1));
			} else if (path.equals(playlist)) {
				send(out, "200 OK", playlist.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
						playlistText(station).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/track.mp3")) {
				send(out, "200 OK", "audio/mpeg", recordedTrack(station));
			} else {
				send(out, "404 Not Found", "text/html",
						"<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Reads the request line and headers; returns the path of a GET, else null. */
	private static String readRequestPath(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String requestLine = reader.readLine();
		for (String header = requestLine; header != null && !header.isEmpty(); ) {
			header = reader.readLine();
		}
		if (requestLine == null) {
			return null;
		}
		String[] parts = requestLine.split(" ");
		return parts.length >= 2 && parts[0].equals("GET") ? parts[1] : null;
	}

	private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.0 " + status + "\r\nServer: RadioServer stand-in\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private String streamUrl(Station station) {
		return "http://localhost:" + (basePort + station.place) + "/stream";
	}

	private String playlistText(Station station) {
		String title = station.name + " live";
		if (station.place % 2 == 0) {
			return "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl(station) + "\nTitle1=" + title
					+ "\nLength1=-1\nVersion=2\n";
		}
		return "#EXTM3U\n#EXTINF:-1," + title + "\n" + streamUrl(station) + "\n";
	}

	/** Sends silent frames at the station's bitrate (after a 2 s burst) until the client closes. */
	private void stream(Socket client, OutputStream out, Station station) throws IOException {
		// This stub answers with an HTTP/1.0 status line, where a Shoutcast v1 server answers ICY
		// 200 OK. It also ignores an Icy-MetaData request header, so no in-stream title metadata
		// is ever sent.
		String head = "HTTP/1.0 200 OK\r\nServer: RadioServer stand-in\r\nContent-Type: audio/mpeg\r\n"
				+ "icy-name: " + station.name + "\r\nicy-url: http://localhost:"
				+ (basePort + station.place) + "/\r\nicy-pub: 0\r\nicy-br: " + station.bitrate
				+ "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n";
		byte[] frame = silentFrame(station.bitrate);
		station.listenerJoined(client.getInetAddress().getHostAddress());
		try {
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			long start = System.nanoTime();
			long sent = 0;
			while (running) {
				long elapsedFrames = (System.nanoTime() - start) / 1_000_000L * SAMPLE_RATE / SAMPLES_PER_FRAME / 1000L;
				long due = 2L * SAMPLE_RATE / SAMPLES_PER_FRAME + elapsedFrames;
				for (; sent < due; sent++) {
					out.write(frame);
				}
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (SocketException e) {
			// the listener hung up
		} finally {
			station.listenerLeft();
		}
	}

	/** One MPEG-1 Layer III frame, 44.1 kHz mono, no CRC, all side info and main data zero: silence. */
	static byte[] silentFrame(int kbps) {
		int index = -1;
		for (int i = 0; i < BITRATES.length; i++) {
			if (BITRATES[i] == kbps) {
				index = i + 1;
			}
		}
		if (index < 0) {
			throw new IllegalArgumentException("not an MPEG-1 Layer III bitrate: " + kbps);
		}
		byte[] frame = new byte[144 * kbps * 1000 / SAMPLE_RATE];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;            // MPEG-1, Layer III, no CRC
		frame[2] = (byte) (index << 4);    // bitrate index, 44.1 kHz, no padding
		frame[3] = (byte) 0xC0;            // mono
		return frame;
	}

	/** An ID3v2.3 tag (TIT2, TPE1, TALB, TYER) followed by about 5 s of silent frames. */
	static byte[] recordedTrack(Station station) {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", station.trackTitle);
		textFrame(frames, "TPE1", station.trackArtist);
		textFrame(frames, "TALB", station.trackAlbum);
		textFrame(frames, "TYER", station.trackYear);
		int size = frames.size();
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		mp3.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)});
		mp3.writeBytes(frames.toByteArray());
		byte[] frame = silentFrame(station.bitrate);
		for (int i = 0; i < 5 * SAMPLE_RATE / SAMPLES_PER_FRAME; i++) {
			mp3.writeBytes(frame);
		}
		return mp3.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String frameId, String text) {
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.writeBytes(frameId.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		out.writeBytes(value);
	}
}
