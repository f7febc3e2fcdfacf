package com.fennenix.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void anItemComesBackWholeThroughAParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/track.mp3", "Dor de casa", "desc",
                "Formatia", "Seara", "1998", AudioItem.Type.FILE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertNotSame(item, back);
        assertTrue(back.isSameAs(item));
        assertEquals("Formatia", back.artist);
        assertEquals("Seara", back.album);
        assertEquals("1998", back.year);
    }

    @Test
    public void trackTypesParseIgnoringCaseAndDefaultToFile() {
        assertEquals(AudioItem.Type.LIVE_STREAM, AudioItem.Type.fromString("live_stream"));
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.fromString("Playlist"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.fromString("podcast"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.fromString(null));
    }
}
