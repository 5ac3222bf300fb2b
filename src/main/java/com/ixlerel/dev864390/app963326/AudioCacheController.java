package com.ixlerel.dev864390.app963326;

/** The audio cache as AudioService asks it whether a track is held and where its file is. */
public interface AudioCacheController {

    boolean isCached(String key);

    String getFilePath(String key);
}
