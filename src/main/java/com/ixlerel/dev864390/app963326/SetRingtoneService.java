/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, folder
 * and type extras, picks the matching shared directory and MediaStore flag column, and copies the
 * track by one of two paths chosen by API level. Both paths end with a content URI that becomes
 * the type's default. Any I/O or runtime failure leaves uri null, which selects the error
 * broadcast with a message naming the track.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An IntentService that sets one track as the ringtone, notification sound or alarm sound. It
 * copies the track (a bundled asset of the playlist's folder, or a web file) into the shared
 * folder for that kind of sound, adds it to MediaStore marked as that kind, makes it the default
 * of that type and broadcasts SetRingtoneService.RINGTONE_SET, or SetRingtoneService.ERROR with a
 * message when the track can't be copied or set.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to ringtone, and so does any type other than notification or
        // alarm, for both the directory and the flag column.
        int type = intent.getIntExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last segment, e.g. "songs/bell.mp3" gives "bell.mp3"; the
        // MIME type is guessed from its extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        try {
            // Bundled tracks open from assets under the playlist folder; any other track is read
            // as a URL. The finally below closes the stream on both paths.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            try {
                // From API 29 the row is inserted first and the bytes are written through its URI;
                // a null URI becomes an IOException so it reaches the error path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file in the shared folder and hands out its stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(table, values);
                    if (uri == null) {
                        throw new IOException("MediaStore did not add " + name);
                    }
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    // Before API 29 the file is written by path, and the row is inserted
                    // afterwards with DATA pointing at it; a null insert here skips the default
                    // and broadcasts the error.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // A track set before has a row for the same file already: it is replaced.
                    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(table, values);
                }
            } finally {
                in.close();
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Clearing uri makes the broadcast an ERROR even when a row was added before the
            // failure.
            uri = null;
        }
        Intent result = new Intent(uri != null ? "com.ixlerel.dev864390.app963326.SetRingtoneService.RINGTONE_SET"
                : "com.ixlerel.dev864390.app963326.SetRingtoneService.ERROR");
        // Every category on an intent must appear in a receiver's filter, so local receivers need
        // CATEGORY_DEFAULT in theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (uri == null) {
            result.putExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes out even on failure; closing in is
     * left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
