/*
 * Checks that RemoteInfoTask and AssetInfoTask hand their listener null when the shadow tag reader
 * has no tags for a track or throws on it.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** RemoteInfoTask and AssetInfoTask, over Robolectric's stand-in MediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TagInfoTasksTest {

	/**
	 * received is a one-slot holder the listener lambdas write into. After the task ends, idling
	 * the main looper lets that write happen before slot 0 is returned.
	 */
	private static TrackInfo run(InfoTask task, Object param, TrackInfo[] received) throws Exception {
		task.execute(param);
		task.get(20, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		return received[0];
	}

	@Test
	public void remoteInfoTaskGivesNullForATrackWithoutTagsOrOneItCannotRead() throws Exception {
		String unreadable = "http://localhost:8001/track.mp3";
		// Makes the shadow reader throw for this source when it is set.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
		TrackInfo[] received = new TrackInfo[1];

		// No tags were added for other.mp3, so the shadow reader has nothing for it.
		assertNull(run(new RemoteInfoTask(info -> received[0] = info), "http://localhost:8000/other.mp3", received));
		assertNull(run(new RemoteInfoTask(info -> received[0] = info), unreadable, received));
	}

	@Test
	public void assetInfoTaskGivesNullForATrackWithoutTags() throws Exception {
		TrackInfo[] received = new TrackInfo[1];

		assertNull(run(new AssetInfoTask(info -> received[0] = info), open(), received));
	}

	private static AssetFileDescriptor open() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// 64 zero bytes; the descriptor covers the whole file, from offset 0 for 64 bytes, and the
		// file is deleted when the JVM exits.
		Files.write(file.toPath(), new byte[64]);
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}
}
