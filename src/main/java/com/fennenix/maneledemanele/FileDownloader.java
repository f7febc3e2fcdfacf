/*
 * Runs download requests one by one from the service's intent queue on its worker thread, while
 * CANCEL intents are recorded on the main thread as they arrive, in a map that the download loop
 * checks between reads. Each request is checked against that map and against an existing target,
 * then fetched over HTTP, with the status, MIME type and body checked in turn. Every outcome is a
 * local broadcast that repeats the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so a
 * receiver can match it. Every failure after the temporary file is made deletes that file.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and reports on local
 * broadcasts (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). The
 * body goes to a temporary file beside the target, which is renamed to TO_PATH when complete.
 * A CANCEL intent takes effect as it arrives, for the downloads of its FROM_URI requested at or
 * before its TIMESTAMP, whether they are queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.fennenix.maneledemanele.extra.";
    private static final String BROADCAST = "com.fennenix.maneledemanele.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.fennenix.maneledemanele.FileDownloader.action.CANCEL";
    private static final int TIMEOUT_MS = 15000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** FROM_URI -> TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses its arrival time, so it cancels everything
                // requested for that URI up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // A CANCEL is queued as well (and skipped there), so that the service stops only once
        // the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded CANCEL for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE an existing target is refused before any connection is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendError(intent, "File exists: " + toPath);
            return;
        }
        File temp = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ERROR carrying the server's status line.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". A missing Content-Type skips the refused-type check.
                int cut = mimeType.indexOf(';');
                mimeType = (cut >= 0 ? mimeType.substring(0, cut) : mimeType).trim().toLowerCase(Locale.ROOT);
            }
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && refused != null) {
                for (String type : refused) {
                    if (mimeType.equalsIgnoreCase(type)) {
                        sendError(intent, "Unacceptable MIME type: " + mimeType);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 in that
            // case.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            File directory = target.getAbsoluteFile().getParentFile();
            // The temporary file goes in the target's own directory, so the final renameTo moves
            // it within one directory rather than across file systems.
            temp = File.createTempFile("download", ".tmp", directory);
            send(intent, "DOWNLOADING");
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                // A CANCEL is noticed after the next read returns; breaking out still closes both
                // streams through try-with-resources before the check below deletes the file.
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // PROGRESS is limited to one broadcast per 500 ms, measured from the previous
                    // one, so the first comes only after 500 ms of downloading.
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                temp.delete();
                send(intent, "CANCELLED");
                return;
            }
            // The old target is deleted first because File.renameTo might not succeed when a file
            // already exists at the destination.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(intent, "Cannot write " + toPath);
                return;
            }
            Intent downloaded = reply(intent, "DOWNLOADED");
            // DOWNLOADED carries AUTOPLAY (false when absent) and passes the request's
            // AUTOPLAY_INTENT on when one was given.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            if (temp != null) {
                temp.delete();
            }
            sendError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns after a bad status or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A download is cancelled when its URI has a CANCEL whose TIMESTAMP is at or after its own:
     * with a CANCEL at 1200, a request stamped 1000 is cancelled and one stamped 1300 goes ahead.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String what) {
        // The action is the BROADCAST prefix plus the event name, e.g. ending in
        // "broadcast.PROGRESS", with the default category added.
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, what));
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
