/*
 * Items are created on first write through item(), read through getItem without being created, and
 * persisted by writeFile and readFile in one binary layout. The LinkedHashMap runs in access
 * order, so reads and writes both count as use when choosing what to evict. File locations are
 * kept as bare names and resolved against the external audio_cache folder each time they are asked
 * for.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file, keyed by the audio's URI. Holds at most capacity items: past
 * it the least recently used one is dropped and its cached file deleted, which the delete listener
 * hears of. Status changes go to the status listener. Synchronized, as the saver and updater
 * services use maps from their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity zero, an item put into it is evicted at once, so it never holds anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheController.StatusListener statusListener;
    /**
     * Access-ordered: get and put move a key to the tail, containsKey does not. With capacity 2,
     * putting A and B, reading A, then putting C evicts B.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put and removes at most one entry, which keeps the size at
                // capacity because items are added one at a time.
                if (size() <= capacity) {
                    return false;
                }
                // Only an item marked cached has its file deleted; the listener hears whether the
                // delete succeeded, and the entry is dropped either way.
                if (eldest.getValue().cached) {
                    String path = path(eldest.getValue().fileName);
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item, or an empty one (not stored) for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores the item on first use, which may evict the least recently used one;
     * callers already hold the map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // The listener fires only on an actual change, and while this map's lock is held.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    public synchronized void setValue(String key, int value, CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    /** The path of the key's file; a string that is no key is taken as a file name (an item's fileName). */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return path(item != null ? item.fileName : key);
    }

    /** The file must lie in getDirectory(); the item keeps its name. */
    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /** A path in getDirectory() named after the key's URL, made distinct by the key's hash. */
    public String createFilePath(String key) {
        // Integer.toHexString prints the hash unsigned, so a hash of -1 becomes ffffffff, and a
        // key whose URL ends in song.mp3 gets a name such as ffffffff-song.mp3.
        return path(Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null));
    }

    /** Where FileFetcher writes the key's file until it is complete. */
    public String getTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    /** The audio_cache folder of the app's external files. */
    public String getDirectory() {
        File dir = AndromoApplication.getInstance().getExternalFilesDir("audio_cache");
        return dir != null ? dir.getPath() : "";
    }

    private String path(String name) {
        // A null or empty name yields an empty path rather than the folder itself.
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /** Takes in the other map's items; the other's item wins where both hold a key. */
    public synchronized void merge(AudioCacheMap other) {
        // putAll inserts one item at a time, so merging in more items than the capacity evicts as
        // it goes, deleting cached files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Writes the items to the app's private file fileName. */
    synchronized void writeFile(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // Layout: the item count, then for each item its key, cached flag, file name, status
            // name and value; readFile must read the same fields in the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map written by writeFile; FileNotFoundException when there is no such file. */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // Built with the default capacity, so a file holding more items than that evicts the first
        // ones read, deleting their cached files with no listener to hear of it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                // Status is stored by constant name, so renaming a CacheItem.Status constant makes
                // valueOf throw on files written before.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.value = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
