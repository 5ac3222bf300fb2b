/*
 * False also for a read-only mount, which reports a different state.
 */
package com.ixlerel.dev864390.app963326;

import android.os.Environment;

/** Whether the external storage that holds the audio cache directory can be written. */
public class StorageState {
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
