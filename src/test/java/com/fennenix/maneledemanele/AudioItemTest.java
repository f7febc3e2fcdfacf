/*
 * Checks that AudioItem.Type.fromString matches type names regardless of case, and falls back to
 * FILE for any name it does not know and for null.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void trackTypesParseIgnoringCaseAndDefaultToFile() {
        assertEquals(AudioItem.Type.LIVE_STREAM, AudioItem.Type.fromString("live_stream"));
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.fromString("Playlist"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.fromString("podcast"));
        // Null input must return FILE, not throw.
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.fromString(null));
    }
}
