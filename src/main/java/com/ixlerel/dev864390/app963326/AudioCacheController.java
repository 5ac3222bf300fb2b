package com.ixlerel.dev864390.app963326;

/** The audio cache as its clients drive it (AudioCacheService). */
public interface AudioCacheController {
    /** Hears of each status change of an item in a cache map. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
