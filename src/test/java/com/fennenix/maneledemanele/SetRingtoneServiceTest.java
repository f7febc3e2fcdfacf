/*
 * Runs SetRingtoneService's onHandleIntent directly with a request shaped as a station sends it.
 * It checks the outcome in storage, in the recorded media store inserts and in the system default
 * sound settings. The success test downloads the served track itself, then checks ringtone,
 * notification and alarm in turn. For each it checks the copy's bytes, its media store row with
 * the title and only the matching IS_ flag, and that the default for the type points at the new
 * row. The failure test requests a track the server lacks and expects an ERROR reply and no file,
 * row or default.
 */
package com.fennenix.maneledemanele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the request extras and of the two reply actions.
     */
    private static final String PREFIX = "com.fennenix.maneledemanele.SetRingtoneService.";
    // Station 247773's recorded track on the local radio server.
    private static final String TRACK = "http://localhost:8000/track.mp3";

    @Before
    public void recordMediaStoreInserts() {
        // Robolectric's own media provider behaves as for a scoped-storage app and refuses the
        // _data column, which this app (targetSdk 28, legacy storage) may set. With no provider
        // for the authority, Robolectric's content resolver records each insert instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    @Test
    public void setsTheStationsRecordedTrackAsRingtoneNotificationAndAlarm() throws Exception {
        LocalRadio.ensureRunning();
        byte[] served;
        // Fetches the served bytes independently, so the copy can be compared byte for byte.
        try (InputStream in = new URL(TRACK).openStream()) {
            served = in.readAllBytes();
        }
        AudioItem item = new AudioItem(TRACK, "Dor de casa", "", AudioItem.Type.FILE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Uses a new service per type, whose content resolver shadow records only that
            // iteration's inserts.
            SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
            ShadowContentResolver resolver = shadowOf(service.getContentResolver());
            // The shadow increments this id before assigning it, so the inserted row gets 41 + i,
            // the value the default-URI check expects.
            resolver.setNextDatabaseIdForInserts(40 + i);

            // Exactly one reply, RINGTONE_SET, with no ERROR.
            assertEquals(List.of(PREFIX + "RINGTONE_SET"), run(service, item, types[i]));

            // The copy takes the URL's last path segment as its file name and goes to the public
            // directory for the type.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track.mp3");
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // The row just inserted is the last recorded insert statement.
            ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
            ContentValues values = row.getContentValues();
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Dor de casa", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                // The assertion message names the flag. Only the requested type's flag is present,
                // and the other two are absent rather than false.
                assertEquals(flag, flag.equals(flags[i]), values.containsKey(flag));
            }
            // The flag that is present must be true.
            assertTrue(values.getAsBoolean(flags[i]));
            // The default for the type must be the content URI of the row just inserted.
            assertEquals(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (41 + i)),
                    RingtoneManager.getActualDefaultRingtoneUri(service, types[i]));
        }
    }

    @Test
    public void sendsErrorWhenTheTrackCannotBeRead() {
        LocalRadio.ensureRunning();
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem missing = new AudioItem("http://localhost:8000/missing.mp3", "Missing", "", AudioItem.Type.FILE);

        assertEquals(List.of(PREFIX + "ERROR"), run(service, missing, RingtoneManager.TYPE_ALARM));

        // The failed download leaves no file in the alarms directory.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "missing.mp3").exists());
        assertTrue(shadowOf(service.getContentResolver()).getInsertStatements().isEmpty());
        // The alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }

    /** Hands the request to the service as a station builds it; returns the replies received. */
    private static List<String> run(SetRingtoneService service, AudioItem item, int type) {
        // The receiver is registered on the application context, because the service's local
        // broadcasts go to that same LocalBroadcastManager instance.
        Context app = RuntimeEnvironment.getApplication();
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // Passes the folder as a station passes it. The assertions still find the copy in the
        // public directory for the type.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio247773/radio_playlist_838973_340820_247773");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Runs synchronously on the test thread. Replies queued through LocalBroadcastManager
        // arrive during the main looper idle below.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from collecting replies to later calls in the loop.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return replies;
    }
}
