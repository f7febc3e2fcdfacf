/*
 * Lays out a PlaylistAdapter in a real RecyclerView inside an activity and inspects the bound
 * rows. A two-item playlist, a live stream and a file, has its second item current and paused. The
 * test checks which row shows the state view and how empty text is shown, that a stopped player
 * hides the marker, and that a row click reaches the listener with its position.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void marksTheCurrentTrackByPlayerStateAndForwardsClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The arrays run in parallel: URIs, titles, descriptions, track types. The file's empty
        // title makes its row show the URI instead.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[] { "http://localhost:8000/stream", "http://localhost:8000/track.mp3" },
                new String[] { "Live", "" }, new String[] { "", "" }, new String[] { "LIVE_STREAM", "FILE" }).build();
        // Index 1 is the file row, so only that row can carry the state marker.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Paused;
        List<Integer> clicked = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // clicked::add collects clicked positions. The context-menu callback does nothing here.
        recycler.setAdapter(new PlaylistAdapter(activity, clicked::add, (ContextMenu menu, int position) -> { },
                playlist, R.layout.audio_list_row_radio247773));
        activity.setContentView(recycler);
        // Measuring and laying out by hand at 480 by 800 makes the RecyclerView create and bind
        // its children, so getChildAt works without waiting for a frame.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View live = recycler.getChildAt(0);
        View track = recycler.getChildAt(1);
        // row_state shows only on the current row, and only while the player is not stopped.
        assertEquals(View.GONE, live.findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, track.findViewById(R.id.row_state).getVisibility());
        assertEquals("http://localhost:8000/track.mp3", ((TextView) track.findViewById(R.id.row_title)).getText().toString());
        // An empty description hides its view rather than showing blank text.
        assertEquals(View.GONE, track.findViewById(R.id.row_description).getVisibility());

        playlist.playerState = AudioService.PlaybackState.Stopped;
        // notifyDataSetChanged only schedules a rebind. The second measure and layout carry it out
        // before the child is read.
        recycler.getAdapter().notifyDataSetChanged();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(View.GONE, recycler.getChildAt(1).findViewById(R.id.row_state).getVisibility());

        // Clicking the row view must hand adapter position 1 to the click listener.
        recycler.getChildAt(1).performClick();
        assertEquals(List.of(1), clicked);
    }
}
