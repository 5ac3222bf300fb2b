/*
 * Runs a started and bound Android service that keeps a map from remote audio URIs to locally
 * cached files for a named cache file, and drives helper services to download, load, save and
 * update that map. Public methods and onStartCommand actions start FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Four inner receivers turn the local
 * broadcasts those services send back into map changes and AudioCache broadcasts for the rest of
 * the app. All these paths share the current map and file name, the pending download set and the
 * activeDownloads counter, and a static registry holds maps by file name across service instances.
 * Downloads move the service into the foreground; when the counter falls to zero, the map is saved
 * if dirty and the service stops itself.
 */
package com.ixlerel.dev864390.app963326;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheController
{

    /**
     * Follows downloads reported by FileDownloader. An event is handled only when its
     * AUDIO_CACHE_FILENAME equals currentFileName or its FROM_URI is already a key of the current
     * map, so most events for other cache files are ignored. The exception is a finished download
     * for another file, which is handed to AudioCacheUpdater further down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false for a download queued under a different cache file, for example
            // one started before setCurrentFile switched files; a null name never matches.
            boolean isCurrent = name != null && name.equals(currentFileName);
            if ("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCacheMap.contains(key)))
                {
                    String path = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH");
                    currentCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adds the key to the pending set without counting it in activeDownloads; the
                    // set ignores duplicates, so a key already added by download() stays a single
                    // entry.
                    requestPending(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || currentCacheMap.contains(key))
                    {
                        String path = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH");
                        currentCacheMap.setCached(key, true);
                        currentCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the file is recorded as cached; a
                        // PendingIntent that has since been cancelled is skipped without any
                        // report.
                        if (intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Do nothing
                                }
                            }
                        }
                        // Read before the key leaves pendingDownloads below. Checked afterwards,
                        // it would be false for every key matched only through the current map,
                        // and the counter would never drop for such a download.
                        boolean stopForeground = isCurrent || isPending(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // The set is dropped once it empties, and isPending treats null as
                            // empty.
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (stopForeground)
                        {
                            // activeDownloads counts the calls to startForegroundNotification. It
                            // is clamped at zero, and only when it reaches zero is the cache saved
                            // (if changed), the foreground notification removed and the service
                            // stopped as a started one.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                                stopSelf();
                            }
                        }
                    }
                    // Runs for any download whose cache file is not the current one, even if it
                    // also matched the current map above. AudioCacheUpdater, started as a
                    // foreground service, records the finished file in its own cache file, and its
                    // result comes back to AudioCacheUpdaterReceiver. All four values must be
                    // non-empty or nothing is started.
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH");
                        if (name != null && name.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent startIntent = new Intent("com.ixlerel.dev864390.app963326.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // The downloader's extras are copied first, so the three puts
                                // below override any extras of the same name.
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("com.ixlerel.dev864390.app963326.extra.AUDIO_CACHE_FILENAME", name);
                            startIntent.putExtra("com.ixlerel.dev864390.app963326.extra.KEY", key);
                            startIntent.putExtra("com.ixlerel.dev864390.app963326.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            }
            // Rebuilds the shared notification with the last path segment of the target and the
            // byte counts. notify uses the foreground id, so it replaces the foreground
            // notification instead of adding a second one.
            if ("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCacheMap.contains(key)))
                {
                    long progress = intent.getLongExtra("com.ixlerel.dev864390.app963326.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixlerel.dev864390.app963326.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH");
                    String fileName = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Cancellation ends a pending download the same way DOWNLOADED does for the pending
            // set and the counter, but it sets no cached flag and fires no autoplay.
            if ("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCacheMap.contains(key)))
                {
                    currentCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCacheMap.contains(key)))
                {
                    currentCacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent in the FILE extra of an AudioCache
                    // ERROR broadcast. Without a message, broadcastError sends an empty FILE.
                    // broadcastErrorMessage works differently: it puts its text in ERROR_MESSAGE
                    // and the key in FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader for two kinds of request. A normal load comes from
     * startLoading and is matched by loadingFileName. A merge load comes from mergeAndDelete,
     * carries the MERGE_AND_DELETE flag and is never tracked in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (name != null && name.length() > 0)
                {
                    // Merge path: the map held in cacheMaps under the loaded name takes in the
                    // current map's entries and replaces it as the current map under
                    // currentFileName. The loaded file is then deleted and marked not found, so
                    // its data lives on only inside the current file.
                    if (intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.MERGE_AND_DELETE", false))
                    {
                        // Change Audio Cache Map
                        boolean ok = false;
                        // The current file is never merged into itself. If no map is registered
                        // under the name, nothing changes and no LOADED broadcast is sent.
                        if (name != null && name.length() > 0 && !name.equals(currentFileName))
                        {
                            AudioCacheMap cacheMap = getCacheMap(name);
                            if (cacheMap != null)
                            {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = cacheMapListener;
                                if (cacheMap != currentCacheMap && currentCacheMap != null)
                                {
                                    cacheMap.merge(currentCacheMap);
                                }
                                currentCacheMap = cacheMap;
                                // With currentFileName empty, putCacheMap ignores this call, and
                                // the merged map is held only as currentCacheMap.
                                putCacheMap(currentFileName, currentCacheMap);
                                // Delete file
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // Deletion runs as a DeleteFileTask whose result is ignored,
                                    // and the not-found mark below is written whatever the
                                    // outcome.
                                    DeleteFileTask.Listener listener = new DeleteFileTask.Listener()
                                    {
                                        @Override
                                        public void onFinished(boolean success)
                                        {
                                            // The result is not used here.
                                        }
                                    };
                                    DeleteFileTask task = new DeleteFileTask(listener);
                                    task.execute(new String[] { path });
                                }
                                // From now on mergeAndDelete skips this name, even if the file
                                // could not be deleted.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(name);
                                }
                                ok = true;
                            }
                        }
                        // Broadcast
                        if (ok)
                        {
                            // Stamping the change time makes isDirty true, so the merged map is
                            // written by the next saveIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else if (name.equals(currentFileName))
                    {
                        // The loaded map becomes current with merge on, so items added before the
                        // load finished are kept. If no map is registered under the name,
                        // selectCacheMap creates an empty one and calls startLoading. That call
                        // returns at once while loadingFileName still holds this name, as it does
                        // after startLoading(name), because the field is cleared only afterwards;
                        // so no second load starts.
                        selectCacheMap(name, true);
                        if (name.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (name != null && name.equals(loadingFileName))
                {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            }
            // During a merge, a missing file is marked so that mergeAndDelete will not try it
            // again. For a normal load it is reported as a plain error, and only if it is the load
            // in progress.
            if ("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, name);
                }
                else
                {
                    if (name != null && name.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                // Errors in a merge load are dropped without marking the file, so a later
                // mergeAndDelete tries that file again.
                if (!intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.MERGE_AND_DELETE", false))
                {
                    if (name != null && name.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ends the save started by startSaving. Each of the three outcomes is accepted only for
     * savingFileName. Each clears that name so the same file can be saved again, and then starts a
     * load of queuedFileName if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (name != null && name.equals(savingFileName))
                {
                    // Only a successful save moves lastSaveTime, so after a cancel or error
                    // isDirty can still report unsaved changes. It moves to the time the save
                    // started, so a change made while the saver was writing still counts.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(name);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (name != null && name.equals(savingFileName))
                {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
                if (name != null && name.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that FileDownloaderReceiver handed to AudioCacheUpdater for a
     * non-current cache file. Only a key still in pendingDownloads moves the counter, so a key
     * that FileDownloaderReceiver already removed is reported but not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.PATH");
                    // A download recorded by the updater can autoplay at this stage; a cancelled
                    // PendingIntent is skipped.
                    if (intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Do nothing
                            }
                        }
                    }
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast goes out before the counter drops, so listeners
                        // hear about the file before a possible save and stop.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
            if ("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file the current map belongs to. It stays empty until selectCacheMap names
     * one, and while it is empty, setCurrentFile merges instead of saving and putCacheMap ignores
     * it.
     */
    private String currentFileName = "";
    /**
     * Keys of downloads this service is waiting on; null rather than empty when none are left.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file to load once the running save ends, or empty. startLoading clears it when it
     * loads that name directly.
     */
    private String queuedFileName = "";
    /**
     * Cache file the loader is reading, or empty; null until onCreate. startLoading uses it to
     * avoid starting the same load twice, and loader results for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Cache file the saver is writing, or empty. While it is set, startSaving refuses a second
     * save of the same name instead of queuing one.
     */
    private String savingFileName;
    /**
     * Start time of the last successful save. isDirty compares lastChangeTime against it.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Time of the latest map change seen through the status listener or a completed load.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet matched by an ended download.
     */
    private int activeDownloads;
    private AudioCacheController.StatusListener listener;
    /**
     * Static registry of cache maps by file name, created on the first put and shared by every
     * instance of this service in the process. It is a ConcurrentHashMap, which takes no null
     * values, and putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Builds both listeners before onCreate runs. The first map gets its status listener only in
     * onCreate, after broadcastManager exists, because cacheMapListener sends through
     * broadcastManager.
     */
    public AudioCacheService()
    {
        mapListener = new AudioCacheMap.DeleteListener()
        {
            @Override
            public void onFileDeleted(String key, String path, boolean deleted)
            {
                // Reports the outcome of a file deletion done by the map: DELETED on success,
                // otherwise an ERROR carrying the key and the formatted unable_to_delete_file
                // text.
                if (deleted)
                {
                    broadcastDeleted(key, path);
                }
                else
                {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        currentCacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        cacheMapListener = new AudioCacheController.StatusListener()
        {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status)
            {
                // Every status change marks the cache dirty, is broadcast with the enum name of
                // the status, and is then passed to listener if one is set.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.STATUS", status.name());
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (listener != null)
                {
                    listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Broadcasts from this service go through LocalBroadcastManager, so only receivers in this
     * process see them. Each carries the DEFAULT category, so a receiver's filter must list
     * DEFAULT to match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that have no details.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    public boolean containsItem(String fileName)
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.contains(fileName);
        }
        return false;
    }

    /**
     * Returns true as soon as the item is cached and storage is writable, before any deletion
     * finishes; the outcome arrives later as DELETED or as an ERROR message. A file already
     * missing is marked uncached and READY with no broadcast. An empty stored path changes nothing
     * but still returns true.
     */
    public boolean deleteFromCache(final String fromUri)
    {
        boolean handled = false;
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isWritable() &&
                currentCacheMap.isCached(fromUri))
        {
            final String filePath = currentCacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0)
            {
                File file = new File(filePath);
                if (file.exists())
                {
                    DeleteFileTask.Listener listener = new DeleteFileTask.Listener()
                    {
                        @Override
                        public void onFinished(boolean success)
                        {
                            // Runs when the task reports. The map changes only after a successful
                            // delete, so a failed one leaves the item cached.
                            if (success)
                            {
                                currentCacheMap.setCached(fromUri, false);
                                currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    };
                    DeleteFileTask task = new DeleteFileTask(listener);
                    task.execute(new String[]{filePath});
                }
                else
                {
                    currentCacheMap.setCached(fromUri, false);
                    currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Starts a download of fromUri into the current map's directory. It returns true when the URI
     * is already pending, already cached or newly queued. Example: for a cached key with overwrite
     * false and its file on disk, the status becomes READY, ALREADY_IN_CACHE is sent, and true is
     * returned with no download. If that file is gone, it downloads again. If storage is not
     * writable, it returns false.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A repeat request for a pending key returns true without a new download or notification,
        // so activeDownloads grows only once for that download.
        if (isPending(fromUri))
        {
            return true;
        }
        if (currentCacheMap == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }
        boolean success = false;
        if (!overwrite && currentCacheMap.isCached(fromUri))
        {
            String filePath = currentCacheMap.getFilePath(fromUri);
            File file = new File(filePath);
            if (file.exists())
            {
                currentCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if (StorageState.isWritable())
        {
            // Started as well as bound, so the service outlives the screens that bind it until its
            // downloads end; it stops itself once none is left.
            startService(new Intent("com.ixlerel.dev864390.app963326.AudioCache.action.START", null, this, AudioCacheService.class));
            // Counts one more active download and puts the service in the foreground only for a
            // download that starts, which the downloader's broadcasts count down again.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            success = true;
            currentCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
            // The directory is created first. A fresh path is then stored for the key before the
            // downloader is told where to write.
            File folder = new File(currentCacheMap.getDirectory());
            folder.mkdirs();
            String path = currentCacheMap.createFilePath(fromUri);
            currentCacheMap.setFilePath(fromUri, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.TO_PATH", currentCacheMap.getFilePath(fromUri));
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", autoplay);
            // The cache file name travels with the download, so FileDownloaderReceiver can tell
            // whether the download still belongs to the current file when it ends.
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
            {
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixlerel.dev864390.app963326.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // The key is marked pending only after the downloader has started; when the
            // DOWNLOADING broadcast adds it again, the set ignores the duplicate.
            requestPending(fromUri);
        }
        return success;
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "a/b/x.mp3" gives "x.mp3", "m\y.mp3" gives "y.mp3", "a\b/z" gives "z", a path with no
     * separator comes back unchanged, and null gives "".
     */
    static String getFileName(String path)
    {
        if (path == null)
        {
            return "";
        }
        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0)
        {
            slashPos = path.lastIndexOf('\\');
        }
        if (slashPos >= 0)
        {
            path = path.substring(slashPos + 1);
        }
        return path;
    }

    static int getDefaultCapacity()
    {
        return 1024;
    }

    /**
     * Builds one builder on first use and reuses it. Callers set its content text and progress
     * before build, so each notification starts from the last values set. The channel id matches
     * the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * For a non-empty name, stores the map, or removes the entry when the map is null; a null or
     * empty name is ignored. The registry is created on the first call with a name, so getCacheMap
     * returns null until then.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps == null)
            {
                // Do nothing...
            }
            else if (cacheMap != null)
            {
                cacheMaps.put(fileName, cacheMap);
            }
            else
            {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Writes notfound_<name> = true to the service's private preferences. apply changes the
     * in-memory values at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder built from this instance.
        return new LocalBinder<>(this);
    }

    public String getCacheDirectory()
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getDirectory();
        }
        return "";
    }

    public CacheItem getCacheItem(String key)
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public String getFilePath(String key)
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getFilePath(key);
        }
        return "";
    }

    public String getTempPath(String key)
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getTempPath(key);
        }
        return "";
    }

    public boolean isCached(String key)
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.isCached(key);
        }
        return false;
    }

    // The cache changed after it was last saved.
    private boolean isDirty()
    {
        // Example: a change at 1000 and a save that starts at 1200 and succeeds give lastSaveTime
        // 1200, so the cache is not dirty. A change at 1300 during that save leaves it dirty
        // afterwards.
        return lastChangeTime > lastSaveTime;
    }

    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Asks AudioCacheLoader to read another cache file, so that its entries are merged into the
     * current map and the file is deleted. The loader is started directly, bypassing startLoading
     * and loadingFileName. Names marked not found and the current file are skipped.
     */
    public void mergeAndDelete(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean markedNotFound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                {
                    markedNotFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!markedNotFound && !fileName.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O and later need a notification channel. IMPORTANCE_LOW keeps progress updates
        // silent, and VISIBILITY_SECRET hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces a null map or the static AudioCacheMap.EMPTY, so the listener below
        // is never attached to EMPTY.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
        {
            currentCacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
        currentCacheMap.statusListener = cacheMapListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev864390.app963326.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading names start as empty strings here, but only when their
                // receivers are first registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev864390.app963326.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveIfChanged below means a save still running under
            // the same name does not block the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save starts after the receivers are gone, so this instance never handles its
        // SAVED broadcast. startSaving also registers the map in cacheMaps. The listeners are then
        // detached, so a map kept in cacheMaps no longer calls into this destroyed service.
        saveIfChanged();
        if (currentCacheMap != null)
        {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent carries one action. START and SET_ITEM do nothing here beyond keeping
        // the service started.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
            // Use currentFileName if no name passed
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.ONLY_IF_CHANGED", false);
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given. With
            // ONLY_IF_CHANGED, SAVE_CACHE saves only when isDirty.
            if (!onlyIfChanged || isDirty())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }
            startLoading(fileName);
        }
        else if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ixlerel.dev864390.app963326.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI");
            deleteFromCache(fromUri);
        }
        // START_NOT_STICKY: once the system kills the service, it does not restart it to redeliver
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * Ignores an empty name and a repeat of the load in progress. Otherwise it records
     * loadingFileName before starting the loader, so results for other names are dropped. A queued
     * entry for the same name is cleared because it is loaded now.
     */
    final void startLoading(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
        {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        if (fileName.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged.
     */
    private void saveCache(String fileName)
    {
        startSaving(fileName, currentCacheMap);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. Nothing changes here; the pending set and
     * the counter move when FileDownloader answers with CANCELLED.
     */
    public void requestCancelDownload(String fromUri)
    {
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = currentCacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.ixlerel.dev864390.app963326.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev864390.app963326.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public boolean requestDownload(String fromUri)
    {
        // A plain download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    private void requestPending(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves under currentFileName only when dirty; with no name set, startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if (isDirty())
        {
            startSaving(currentFileName, currentCacheMap);
        }
    }

    /**
     * Makes the map registered under fileName current and attaches both listeners to it. With none
     * registered, it starts from an empty map, registers it and starts loading the file. With
     * merge set, the old current map's entries are merged into the selected map first.
     * currentFileName changes in both cases.
     */
    private void selectCacheMap(String fileName, boolean merge)
    {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null)
        {
            currentCacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            currentCacheMap.statusListener = cacheMapListener;
            putCacheMap(fileName, currentCacheMap);
            startLoading(fileName);
        }
        else
        {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = cacheMapListener;
            if (merge && currentCacheMap != null && cacheMap != currentCacheMap)
            {
                cacheMap.merge(currentCacheMap);
            }
            currentCacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    public void setValue(String key, int value)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setValue(key, value);
        }
    }

    public void setValue(String key, int value, CacheItem.Status status)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setValue(key, value, status);
        }
    }

    public void setState(String key, CacheItem.Status state)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setStatus(key, state);
        }
    }

    public void setAvailable(String key, boolean available)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setCached(key, available);
        }
    }

    /**
     * Switches to another cache file. With no name set yet, the unnamed map's items are merged
     * into the new file's map. Otherwise the old map is registered and saved under its own name
     * first, and the new map is selected without merging. Example: with "a" current,
     * setCurrentFile("b") saves "a" and then selects "b" or starts loading it.
     */
    public void setCurrentFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCacheMap != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    selectCacheMap(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, currentCacheMap);
                saveCache(currentFileName);
            }
            selectCacheMap(fileName, false);
        }
    }

    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        // Skip if this file is already being saved.
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, and the start time is
            // kept for lastSaveTime. On Android O and later, ContextCompat.startForegroundService
            // requires the saver to call startForeground soon after it starts.
            putCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Each call counts one more download and posts the shared notification id as the foreground
     * notification again.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads+= 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set in onCreate; it is null before then.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheMap currentCacheMap;
    private AudioCacheMap.DeleteListener mapListener;
    private AudioCacheController.StatusListener cacheMapListener;
}
