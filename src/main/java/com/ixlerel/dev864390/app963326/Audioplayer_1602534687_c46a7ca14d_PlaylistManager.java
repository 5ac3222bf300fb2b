/*
 * Runs playlist work off the main thread as an IntentService that takes four actions: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the playlist in memory, SAVE
 * writes that playlist out, and CANCEL stops the work. The playlist that was loaded or expanded is
 * kept in a static field that other components can read. Each step writes a PlaylistStatus to
 * SharedPreferences, so the static isLoading/isSaving/isExpanding helpers can query progress
 * without a service instance. Outcomes go out as local broadcasts. CANCEL is acted on in
 * onStartCommand, so it takes effect while an earlier intent is still running on the worker
 * thread.
 */
package com.ixlerel.dev864390.app963326;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602534687_c46a7ca14d_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared by every instance and by the static accessors. LOAD and EXPAND replace it only on
     * success, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. Once set, it stays set for this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file operation in progress. It is kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602534687_c46a7ca14d_PlaylistManager() {
        super("Audioplayer_1602534687_c46a7ca14d_PlaylistManager");
    }

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.LOAD", null, context, Audioplayer_1602534687_c46a7ca14d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If this extra is missing,
        // onHandleIntent falls back to one day instead.
        intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every failure and sets the matching status. A cancelled load that did not
     * fail sets no status, which leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE with no playlist.
                    long age = now - store.timestamp;
                    // a positive max age rejects files saved too long ago or in the future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static so callers without a service instance can read progress. With no stored value it
     * returns UNKNOWN. A stored name must match a PlaylistStatus constant, which setStatus
     * guarantees by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Both failure paths set ERROR_SAVING before calling sendError, because sendError reads the
     * current status into its broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            // SAVING also tells onDestroy not to cancel this store.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy the same. Call it before sendError or any
     * broadcast that carries status.name().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status. A filename and playlist id are added only
     * when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a pending or running load is marked cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent. createLoadIntent
                // always sends 0.
                long maxAge = intent.getLongExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result, so a playlist loaded just before a CANCEL
                    // is dropped and not published.
                    if (cancelled || ((store != null && store.isCancelled())) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent fResultIntent = new Intent();
                            fResultIntent.setAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            fResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            fResultIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME", filename);
                            fResultIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(fResultIntent);
                        }
                    } else {
                        Intent fResultIntent = new Intent();
                        fResultIntent.setAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        fResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        fResultIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.STATUS", status.name());
                        fResultIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(fResultIntent);
                    }
                }
            } else if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist that LOAD left in the static field, so a LOAD must
                // succeed first.
                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                } else {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME");
                    // Only an empty filename rules out saving here. A null filename gets through,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title and
                            // copies its other metadata. The four resource arrays supply the new
                            // tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The check comes after building, because a CANCEL can reach the expander
                    // while addTracks is running on this thread.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent fResultIntent = new Intent();
                            fResultIntent.setAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            fResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            fResultIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(fResultIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
            } else if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist, which is null if nothing has been loaded;
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
