/*
 * Plain mutable record with public fields; a fresh entry is uncached, has an empty file name,
 * status NONE and value 0.
 */
package com.ixlerel.dev864390.app963326;

/**
 * One entry of an AudioCacheMap: whether its file is in the cache, the file's name in the cache
 * directory, its download or playback status and a saved value (the playback position).
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int value;

    /**
     * Same as the constructor; gives callers a non-null starting entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
