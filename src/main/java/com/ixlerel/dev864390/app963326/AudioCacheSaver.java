/*
 * Each start intent names a file. The worker thread looks up the map AudioCacheService registered
 * under that name, writes it, then reports the outcome by local broadcast. The notification
 * builder is shared with AudioCacheUpdater.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME (AudioCacheService.getCacheMap) to that file in the app's
 * private files. Broadcasts SAVED, ERROR, or CANCELLED when no map is registered for the name,
 * with FILENAME. Runs in the foreground, as it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled, as a service started by
        // startForegroundService must call startForeground soon after it starts; the IntentService
        // stops itself when its queue is empty.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "CANCELLED";
        // With no registered map nothing is written, and the file keeps its old contents.
        if (cacheMap != null) {
            try {
                cacheMap.writeFile(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, not the other start extras.
        broadcast.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
