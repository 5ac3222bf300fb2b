/*
 * Finds the map for the named cache file, marks one item as downloaded at the given path, writes
 * the map back and broadcasts the outcome, all on the IntentService worker thread. It shares its
 * notification with AudioCacheSaver.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that ended for a cache file that is no longer current. The
 * item KEY of that file's map (the registered one, else the one in the file) gets the file PATH
 * and becomes cached and DOWNLOADED, and the map is written to AUDIO_CACHE_FILENAME. Broadcasts
 * SAVED or ERROR with the start intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Runs in
 * the foreground, as it is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // The registered map comes first, so changes held in memory are not lost to an older
            // file; without one the file is read, or an empty map with the default capacity is
            // used when no file exists.
            if (cacheMap == null) {
                cacheMap = getFileStreamPath(fileName).exists() ? AudioCacheMap.readFile(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            // The item is created here if the map lacks it, which may evict another; setStatus
            // notifies the map's status listener only if DOWNLOADED is a change.
            cacheMap.setFilePath(key, intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.PATH"));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeFile(this, fileName);
        } catch (IOException e) {
            // An IOException from either the read or the write reports ERROR; a registered map
            // keeps the changes already made in memory.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
