/*
 * getInstance hands out one AdConfig per application context, and getDrawable answers from the
 * LruCache or queues a decode. The main-thread handler brings each decoded image back, so the
 * cache is written only on that thread.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo screens' image cache: asset images decoded once and kept in memory by asset path. A
 * miss is decoded in the background, one at a time in the order asked, and handed to its
 * ImageLoadCallback on the main thread.
 */
public class AdConfig {
    private static AdConfig instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bounded by bytes, not entries: the limit is an eighth of the heap the runtime may grow to,
     * and sizeOf charges each image its bitmap's byte count. With a 256 MB heap limit the cache
     * holds 33,554,432 bytes, so eight 1000 by 1000 images at 4 bytes a pixel (4,000,000 bytes
     * each) fit before the least recently used is dropped.
     */
    private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, BitmapDrawable value) {
            return value.getBitmap().getByteCount();
        }
    };

    private AdConfig(Context context) {
        this.context = context;
    }

    /** The cache of the application the context belongs to. */
    public static synchronized AdConfig getInstance(Context context) {
        // Compares by identity, so a new object is built only for a different application context;
        // the stored context is always the application context, never an activity.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AdConfig(context.getApplicationContext());
        }
        return instance;
    }

    /** The cached image of the asset, or null when it is not cached yet: the callback then gets it once loaded. */
    public BitmapDrawable getDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // A miss is not remembered: two calls for the same path before the first decode ends each
        // queue a decode, and the later put replaces the earlier image.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable = decode(assetPath);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed decode reaches no callback and leaves nothing cached, so the
                        // next call for that path tries again.
                        if (drawable != null) {
                            cache.put(assetPath, drawable);
                            callback.onImageLoaded(drawable);
                        }
                    }
                });
            }
        });
        return null;
    }

    /**
     * Null when the asset cannot be opened or BitmapFactory cannot decode it; the stream is closed
     * either way.
     */
    private BitmapDrawable decode(String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
