package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void saveThenLoadGivesThePlaylistAndItsSaveTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist saved = new Playlist(Arrays.asList(
                new AudioItem("http://localhost:8000/stream", "live", "d", AudioItem.Type.LIVE_STREAM),
                new AudioItem("song.mp3", "song", "", "artist", "album", "1998", AudioItem.Type.FILE)));
        saved.id = "Radio247773";
        saved.folder = "Radio247773/list";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Radio247773_playlist.json");

        // Fresh: loaded at once, the age is about zero.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Radio247773_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist p = loader.getPlaylist(app);
        assertEquals(2, p.size());
        assertTrue(p.getItem(0).isSameAs(saved.getItem(0)));
        assertEquals("1998", p.getItem(1).year);
        assertEquals("Radio247773", p.id);
        assertEquals("Radio247773/list", p.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);

        // Staler when loaded later: the file keeps the time it was saved, so the age grows.
        Thread.sleep(20);
        Playlist.PlaylistLoader later = new Playlist.PlaylistLoader();
        later.load(app, "Radio247773_playlist.json");
        assertEquals(loader.timestamp, later.timestamp);
        assertTrue(System.currentTimeMillis() - later.timestamp >= 20);
    }

    @Test
    public void aMissingFileThrowsFileNotFound() throws IOException {
        try {
            new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void malformedContentFailsWithoutThrowingAndACancelledLoaderReadsNothing() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": 3".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad_playlist.json");
        assertTrue(loader.isFailed());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(app, "none_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(app));
    }
}
