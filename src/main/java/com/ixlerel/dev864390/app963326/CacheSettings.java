/*
 * Both switches are fixed at true; no stored preference is read.
 */
package com.ixlerel.dev864390.app963326;

/** The audio cache settings: caching is on, and queued downloads are resumed automatically. */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
