/*
 * Extracts a track's tags from an asset and hands them, or null on any failure, to the callback.
 */
package com.fennenix.maneledemanele;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track file among the app's assets. Executed with its AssetFileDescriptor,
 * which it closes.
 */
final class AssetInfoTask extends InfoTask {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be an AssetFileDescriptor; anything else fails the cast.
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit reading to the asset's own slice of the file the descriptor
			// points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return RemoteInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on every path, so the retriever is released and the descriptor closed whether
			// reading worked or not.
			RemoteInfoTask.release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
