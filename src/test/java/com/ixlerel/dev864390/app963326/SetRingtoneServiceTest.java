/*
 * Drives SetRingtoneService under Robolectric and checks it through the local broadcasts it sends.
 * For each ringtone type, the track must end up copied into the matching public folder, flagged in
 * the media store and set as that type's default. A missing asset must end in an error, with no
 * default set. A receiver registered before each test collects every RINGTONE_SET and ERROR
 * broadcast. set() runs the service's work on the test thread, drains the main looper so queued
 * broadcasts arrive, and then returns the newest one.
 */
package com.ixlerel.dev864390.app963326;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names; every name in this test is built by
     * appending to it.
     */
    private static final String P = "com.ixlerel.dev864390.app963326.SetRingtoneService.";
    /**
     * Serves two purposes: it is the AUDIO_FOLDER extra, and it is the asset folder that
     * tone_a.wav is read from for comparison.
     */
    private static final String FOLDER = "Audioplayer_1602534687_c46a7ca14d/playlist_1";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Grows across calls within one test; set() only looks at the last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent's categories must all appear in the filter, so this keeps broadcasts that
        // carry CATEGORY_DEFAULT matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the intent the audio screen sends, and returns the broadcast that answers it. */
    private Intent set(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("Tone", uri, "", AudioItem.TrackType.FILE));
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly instead of starting the service, so the copy and the
        // default change have finished when this line returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so nothing
        // reaches the list until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the service sent no broadcast at all, which fails
        // the test.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void eachTypeCopiesTheTrackAndMakesItTheDefault() throws Exception {
        byte[] tone = read(context.getAssets().open(FOLDER + "/tone_a.wav"));
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/web.wav", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        // The alarm is a web file, the other two are bundled assets.
        String[] uris = {"tone_a.wav", "tone_a.wav", "http://localhost:" + server.getAddress().getPort() + "/files/web.wav"};
        // The arrays are parallel: index i pairs a source, a ringtone type, the folder it must
        // land in and the flag column that must be 1. For example, i = 2 downloads web.wav, sets
        // the alarm, and expects a file in the Alarms folder with IS_ALARM set to 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try {
            for (int i = 0; i < 3; i++) {
                assertEquals(P + "RINGTONE_SET", set(uris[i], types[i]).getAction());
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
                // The server sends the same bytes as the asset, so all three defaults are compared
                // against one array.
                assertArrayEquals(tone, read(context.getContentResolver().openInputStream(uri)));
                try (Cursor row = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                    row.moveToFirst();
                    // Only the parent folder of the stored DATA path is checked, so the copied
                    // file may be named freely.
                    assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), new File(row.getString(0)).getParentFile());
                    assertEquals(1, row.getInt(1));
                }
            }
        } finally {
            // Runs even when an assertion fails; a delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    @Test
    public void aMissingAssetEndsInError() {
        Intent error = set("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE"));
        // A failed run must leave the ringtone setting unset, so it still reads null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
