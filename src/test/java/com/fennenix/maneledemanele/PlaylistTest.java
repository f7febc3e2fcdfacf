/*
 * Exercises Playlist's navigation and lookups on in-memory lists built by tracks(), then the
 * static check on the station resource arrays and the expander's failure paths. The navigation
 * tests show that a new playlist has no current track until the first next, and that next and
 * previous return false without moving at the ends of a non-repeating list. They also show that
 * shuffle visits each track once and retraces the same order backward. The expander tests need the
 * local radio server for their playlist URLs.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n FILE items titled t0 to t(n-1), each with its own URI.
     */
    private static Playlist tracks(int n, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new AudioItem("http://localhost:8000/" + i + ".mp3", "t" + i, "", AudioItem.Type.FILE));
        }
        Playlist playlist = new Playlist(items);
        playlist.shuffleMode = shuffle;
        playlist.repeatMode = repeat;
        return playlist;
    }

    // --- advancing and going back by repeat and shuffle mode

    @Test
    public void sequentialWithoutRepeatStopsAtBothEnds() {
        Playlist p = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A fresh playlist sits before index 0, so the first next succeeds and lands on 0.
        assertTrue(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // In sequential mode an automatic and a manual advance both step by one: 0 to 1 to 2.
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // At the last track with repeat OFF, the advance fails and the index stays 2.
        assertFalse(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // Going back from index 0 fails the same way and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Wraps from 2 to 0 going forward, then from 0 back to 2 with previous.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneKeepsTheTrackWhenItEndsButMovesOnRequest() {
        Playlist p = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // An automatic advance replays track 1 and still reports success. A manual advance ignores
        // ONE_TRACK and moves to 2.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndGoesBackTheSameWay() {
        Playlist p = tracks(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> order = new ArrayList<>();
        // The loop ends when next returns false, after all six tracks.
        while (p.next(Playlist.AdvanceMode.AUTOMATIC)) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(6, order.size());
        // Six distinct indexes show that no track was played twice.
        assertEquals(6, new HashSet<>(order).size());
        // Starting at the sixth track, previous walks back through order[4] down to order[0]. One
        // more previous then fails.
        for (int i = 4; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals((int) order.get(i), p.getCurrentIndex());
        }
        assertFalse(p.previous());

        // At the last shuffled track, switching to ALL_TRACKS lets the next advance succeed. Only
        // validity of the new index is asserted, not which index it is.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order.get(5));
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(p.isValidIndex(p.getCurrentIndex()));
    }

    @Test
    public void indexOfWantsTheSameItemAndIndexOfUriOnlyTheUri() {
        Playlist p = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        AudioItem rebuilt = new AudioItem(p.getUri(1), "other title", "", AudioItem.Type.FILE);
        // indexOf compares the whole item, so a different title gives -1. indexOfUri matches on
        // the URI alone.
        assertEquals(-1, p.indexOf(rebuilt));
        assertEquals(1, p.indexOfUri(rebuilt.uri));
        // A new object with equal fields is found, so indexOf compares by value, not identity.
        assertEquals(1, p.indexOf(new AudioItem(p.getUri(1), "t1", "", AudioItem.Type.FILE)));
    }

    // --- the station arrays: expandable; an expansion that fails or is cancelled

    @Test
    public void stationArraysWithAPlaylistFileAreExpandable() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Radio247773_track_types, R.array.Radio247773_track_files));
        // Titles are no URLs: nothing there to expand.
        assertFalse(Playlist.isExpandable(app, R.array.Radio247773_track_types, R.array.Radio247773_track_titles));
    }

    @Test
    public void aFailedOrCancelledExpansionBuildsNothing() {
        LocalRadio.ensureRunning();
        String[] one = {""};
        // Expanding a URL the server does not serve fails, so build returns null.
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", null);
        assertNull(failing.expand(new String[] {"http://localhost:8000/missing.pls"}, one, one,
                new String[] {"LIVE_STREAM"}).build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
        // Cancelling before expand means even a served playlist URL yields no playlist, and the
        // cancelled flag stays set.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"http://localhost:8000/listen.pls"}, one, one,
                new String[] {"LIVE_STREAM"}).build());
        assertTrue(cancelled.isCancelled());
    }
}
