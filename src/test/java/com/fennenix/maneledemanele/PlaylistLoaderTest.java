/*
 * Checks two ways PlaylistLoader.load ends without a playlist. Content that is not valid JSON
 * marks the loader failed instead of throwing. A loader already in CANCELLED keeps that state and
 * returns null from getPlaylist.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void malformedContentFailsWithoutThrowingAndACancelledLoaderReadsNothing() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
            // Truncated JSON: the object is never closed.
            out.write("{\"items\": 3".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad_playlist.json");
        assertTrue(loader.isFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // The state is set before load runs, so load must keep CANCELLED rather than reset it.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // No file with this name is ever written.
        cancelled.load(app, "none_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }
}
