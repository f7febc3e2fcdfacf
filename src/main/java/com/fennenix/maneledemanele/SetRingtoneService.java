/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, asset folder and sound
 * type from extras and calls setSound, which picks the folder and media store flag, has copy write
 * the file, then inserts the media store row and makes it the default. Any exception makes the
 * reply ERROR, and a reply is always broadcast.
 */
package com.fennenix.maneledemanele;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm. The track is copied
 * (from the asset under the playlist folder, or from its URL) into the public Ringtones,
 * Notifications or Alarms folder, added to the media store and set with RingtoneManager. The
 * result is the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The reply switches to RINGTONE_SET only after setSound returns, so any exception leaves
        // ERROR.
        String action = "com.fennenix.maneledemanele.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.fennenix.maneledemanele.SetRingtoneService.AUDIO_FOLDER");
            // A missing type extra falls back to the ringtone type.
            int type = intent.getIntExtra("com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
            action = "com.fennenix.maneledemanele.SetRingtoneService.RINGTONE_SET";
        } catch (Exception e) {
            Log.w(TAG, "Could not set the sound", e);
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each sound type picks both the public folder for the file and the media store column
        // marked true; any other type throws before anything is copied.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file keeps the URI's last path segment, so sounds/bell.mp3 becomes bell.mp3 in the
        // chosen folder, overwriting any file of that name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        copy(item, folder, file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        values.put(flag, true);
        Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means no row was added; throwing stops the default from being set and makes
        // the reply ERROR.
        if (soundUri == null) {
            throw new IOException("The media store did not add " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    private void copy(AudioItem item, String folder, File file) throws IOException {
        // Assets are opened under the folder when one is given, so folder songs and uri bell.mp3
        // open songs/bell.mp3; other items are read from their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
    }
}
