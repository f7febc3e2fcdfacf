/*
 * Background task that opens a remote track URL with MediaMetadataRetriever, reads artist, album
 * and year, and hands the result or null to a TrackInfoCallback on completion; the retriever is
 * released in every case.
 */
package com.fennenix.maneledemanele;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file on a server. Executed with the file's URL.
 */
final class RemoteInfoTask extends InfoTask {

	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed, and a RuntimeException from an unreachable or
			// unreadable source becomes a null result instead of failing the task.
			retriever.setDataSource((String) params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result reaches the callback unchanged, so the callback must handle it.
		callback.onTrackInfo((TrackInfo) result);
	}

	/** Artist, album and year of the retriever's source; null when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (artist == null && album == null && year == null) {
			return null;
		}
		return new TrackInfo(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing more to free
		}
	}
}
