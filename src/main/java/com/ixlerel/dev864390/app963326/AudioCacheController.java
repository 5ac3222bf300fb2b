/*
 * AudioService reads cache state only through isCached and getFilePath, both keyed by the track's
 * URI; StatusListener carries per-item status changes.
 */
package com.ixlerel.dev864390.app963326;

/**
 * The audio cache as its clients drive it (AudioCacheService): AudioService asks it whether a
 * track is held and where its file is.
 */
public interface AudioCacheController {
    /** Hears of each status change of an item in a cache map. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isCached(String key);

    String getFilePath(String key);
}
