/*
 * Downloads a URL to a file in a background IntentService and announces start, progress,
 * completion, cancellation and errors as local broadcasts that carry the triggering intent's
 * extras. onStartCommand handles CANCEL actions as they arrive. A cancel matching the current
 * download raises the cancelled flags on the service and its progress listener, while a cancel for
 * another URI is stored in queuedCancels. onHandleIntent takes the queued downloads one at a time,
 * checks for a stored cancel, then calls downloadFile, which holds a Wi-Fi lock while FileFetcher
 * transfers the data and reports to the listener.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy set this listener's cancelled flag while
     * onHandleIntent's worker thread uses it.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy; nothing resets it to false, so every download this
     * instance finishes after that ends with a cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download being handled, read by onStartCommand to decide whether a
     * cancel targets it; a timestamp of 0 means none was given.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels (by timestamp) for downloads still queued, applied when each comes up. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file and fetches it when overwrite is set or the file is absent. Returns
     * that file even when an existing one was kept, null when from or toPath is null, and null
     * after broadcasting an error when an IOException occurs.
     */
    private File downloadFile(String from, String toPath, final String acceptHeader, final Collection<String> unacceptableMimes, final boolean overwrite, final Intent triggerIntent) {
        File to = null;
        if (from != null && toPath != null) {
            to = new File(toPath);
            if (to.isDirectory()) {
                final String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                to = new File(to, fileName);
            }
            if (overwrite || !to.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    final String toAbsolutePath = to.getAbsolutePath();
                    Intent startedIntent = new Intent();
                    startedIntent.setAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (triggerIntent != null) {
                        // Trigger extras are copied first so the explicit FROM_URI and TO_PATH
                        // below replace any extras of the same name.
                        startedIntent.putExtras(triggerIntent.getExtras());
                    }
                    startedIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", from);
                    startedIntent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", toAbsolutePath);
                    localBroadcastManager.sendBroadcast(startedIntent);
                    // Kept in the field so a cancel handled in onStartCommand can reach the
                    // listener FileFetcher is reporting to.
                    progressListener = new DownloadProgressListener(from, new Intent(triggerIntent));
                    FileFetcher.download(from, to, acceptHeader, unacceptableMimes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), triggerIntent);
                    return null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return to;
    }

    private void broadcastCancelled(final String fromUri, final Intent triggerIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null) {
            cancelledIntent.putExtras(triggerIntent.getExtras());
        }
        cancelledIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(final String from, final String errorMessage, final Intent triggerIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null) {
            errorIntent.putExtras(triggerIntent.getExtras());
        }
        errorIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", from);
        errorIntent.putExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the listener's next onProgress return true to FileFetcher.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL intents also reach this queue, but onStartCommand has already acted on them.
        if ("com.ixlerel.dev864390.app963326.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.ixlerel.dev864390.app963326.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra("com.ixlerel.dev864390.app963326.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // remove consumes the entry, so a stored cancel affects only the next handled download of
        // that URI.
        Long cancelTime = queuedCancels.remove(this.fromUri);
        // A stored cancel applies when either timestamp is 0 or the cancel is no older than this
        // request: a cancel at 100 stops a request stamped 90 or 100, but a request stamped 120
        // still downloads.
        if (cancelTime != null && (cancelTime == 0L || this.timestamp == 0L || cancelTime >= this.timestamp)) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        File to = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimes, overwrite, intent);
        // Checked after downloadFile returns, so a download cancelled mid-transfer is reported as
        // cancelled, not downloaded, even when a file came back.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        if (to != null) {
            final String toAbsolutePath = to.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", this.fromUri);
            downloadedIntent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", toAbsolutePath);
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev864390.app963326.FileDownloader.action.CANCEL")) {
                    final String from = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                    final long timestamp = intent.getLongExtra("com.ixlerel.dev864390.app963326.extra.TIMESTAMP", 0L);
                    // Same timestamp rule as the stored-cancel check in onHandleIntent, applied to
                    // the download currently being handled.
                    final boolean timestampOk = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
                    // A null FROM_URI cancels whatever is running, as does a non-empty URI equal
                    // to the current one that passes the timestamp test; an empty URI does
                    // nothing.
                    if (from == null
                        || (from.length() > 0 && from.equals(this.fromUri) && timestampOk)) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    } else if (from.length() > 0) {
                        // Any other non-empty URI is stored, replacing an earlier cancel for it,
                        // including the current URI when its timestamp test fails.
                        queuedCancels.put(from, timestamp);
                    }
                }
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService and so is also queued for
        // onHandleIntent, which skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns FileFetcher's progress callbacks into PROGRESS broadcasts and returns the cancelled
     * flag from each one.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(final String from, final Intent originalIntent) {
            this.fromUri = from;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB, while
            // a 10 MiB file, or a total of 0 before setTotalBytes, gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), (2 * 1024 * 1024));
        }

        @Override
        public final boolean onProgress(final long progress) {
            // Once cancelled, no more progress broadcasts are sent, and the flag is returned so
            // FileFetcher sees the cancel.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.ixlerel.dev864390.app963326.extra.PROGRESS_BYTES", progress);
                // TOTAL_BYTES is 0 until setTotalBytes has been called.
                progressIntent.putExtra("com.ixlerel.dev864390.app963326.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.localBroadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
