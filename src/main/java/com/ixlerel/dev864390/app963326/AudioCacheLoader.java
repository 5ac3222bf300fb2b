/*
 * Runs each start intent in turn on the IntentService worker thread: reads the named file into a
 * map, registers it, then broadcasts the outcome.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map through
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the start
 * intent's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.readFile(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied, so receivers see the same FILENAME and MERGE_AND_DELETE
        // they asked with.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
