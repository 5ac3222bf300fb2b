/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager broadcasts. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can ask from any ContextWrapper whether work is in progress. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later SAVE and EXPAND requests
 * read, so those requests need a prior LOAD, EXPAND or setCurrentPlaylist to have anything to work
 * on. CANCEL requests are caught in onStartCommand on the main thread and flag whichever
 * PlaylistFile or PlaylistExpander the worker is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602532805_b411b6690f_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent to local listeners; results travel in the extras keyed by the EXTRA_
     * constants below.
     */
    private static final String PLAYLIST_LOADED = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev864390.app963326.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Names the SharedPreferences file that holds the persisted status, and is the base that
     * getActionPrefix returns.
     */
    private static final String prefsName = "com.ixlerel.dev864390.app963326.Audioplayer_1602532805_b411b6690f.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /** Used only when a LOAD intent carries no max-age extra. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Mirrors the last value passed to setStatus; callers outside the service see the persisted
     * copy under KEY_STATUS instead, through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by the static getters, and
     * outlives a single service instance within the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * only onStartCommand writes it, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the job object the worker is using, so onStartCommand and onDestroy can flag it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1602532805_b411b6690f_PlaylistManager() {
        super("Audioplayer_1602532805_b411b6690f_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip its age check, so a saved playlist
     * counts as FRESH however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602532805_b411b6690f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file loads without failing or being cancelled and
     * passes the age check; otherwise it returns null and the reason is left in status.
     * playlistFile is assigned before loading so a CANCEL arriving mid-load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                final Playlist.PlaylistFile p = playlistFile;
                p.load(this, filename);
                if (p.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns null without touching status, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (p.isCancelled() || p.hasFailed()) return playlist;
                long age = now - p.timestamp;
                // Example: max one day, saved 25 h ago, age 25 h > max gives STALE. A
                // negative age (saved "in the future") is also STALE. A max <= 0 skips the check.
                if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = p.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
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
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            final String name = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }

    /**
     * Every ACTION_ and broadcast constant above starts with this prefix, while the EXTRA_ keys do
     * not, so a receiver can match this class's actions by prefix.
     */
    static public String getActionPrefix() {
        return prefsName + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all end in
     * ERROR_SAVING plus an error broadcast; only a completed write gives SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here is what keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists the same value so other components reading
     * preferences see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // right after setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which failure or cancellation
     * happened; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND job is between its start and its final status, judged from the
     * persisted value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so every broadcast method can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not flagged cancelled here; only a pending or running load gets
        // its state set to CANCELLED.
        final PlaylistStatus s = status;
        if (s != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                final Playlist.PlaylistFile pf = playlistFile;
                if (pf.isPending() || pf.isRunning()) pf.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null) {
            final Playlist.PlaylistExpander runningExpander = expander;
            if (runningExpander.isPending() || runningExpander.isRunning()) {
                runningExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist internalPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading even when a playlist came back, so a CANCEL that
                    // arrives late still yields CANCELLED_LOADING rather than PLAYLIST_LOADED.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (internalPlaylist != null) {
                        if (internalPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist already gets the new playlist.
                            currentPlaylist = internalPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, internalPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status loadPlaylist set tells why: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist filePlaylist = currentPlaylist;
                if (filePlaylist != null) {
                    Playlist internalPlaylist = null;
                    String filePlaylistId = filePlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean hasFilename = !"".equals(filename);
                    // Saving afterwards needs both a non-empty filename and the flag set true.
                    boolean saveAfterExpanding = hasFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that came before this job started leaves the expander unbuilt, so
                    // internalPlaylist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylistId);
                    } else if (filePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the current playlist's id, title and metadata,
                            // and takes its tracks from four string arrays read from resources,
                            // passed in the same order to addTracks.
                            expander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.author = filePlaylist.author;
                                expander.artwork = filePlaylist.artwork;
                                expander.description = filePlaylist.description;
                                expander.genre = filePlaylist.genre;
                                internalPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a successfully built playlist, so no
                    // PLAYLIST_EXPANDED is sent once the expander was cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylistId);
                    } else if (internalPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist
                        // becomes too.
                        AudioService.onPlaylistExpanded(internalPlaylist);
                        if (internalPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = internalPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, internalPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast, so the stored
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(internalPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, filePlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // any pending or running job.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
