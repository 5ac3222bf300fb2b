/*
 * Screens drive playback with start intents (PLAY, PAUSE, STOP, PREV, NEXT) and with direct calls
 * on the bound instance. The Playlist decides which track comes next, and the MediaPlayer
 * callbacks move the state from Preparing to Playing or Stopped. When PLAY names a playlist the
 * service does not hold, it fires the load intent it was given and waits; the static
 * onPlaylistLoaded and onPlaylistExpanded resume that play on the main thread. Every state and
 * track change goes out as a local broadcast.
 */
package com.ixlerel.dev864390.app963326;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: bundled files from the playlist's asset
 * folder, files the audio cache holds, and web files and live streams streamed from their URL.
 * The screens bind it (LocalBinder), hand it their playlist and start it with the actions below;
 * it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each change is copied into the playlist's playerState and broadcast by name in
     * STATE_CHANGED.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev864390.app963326.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the PlaylistManagers' static calls. */
    private static volatile AudioService instance;

    /** Where in the next track playback starts, in milliseconds. */
    public int startPosition;

    /**
     * onPlaylistReady posts here, so the waiting play runs on the main thread, where
     * onStartCommand and the callbacks of a player created in play also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding to AudioCacheService connects and after it drops; getCachedPath then
     * treats every track as not cached, so web files stream.
     */
    private AudioCacheController cache;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by each play: true when the source is neither a cached file nor an asset.
     */
    private boolean streaming;
    /**
     * Taken from the last PLAY intent, default 0, and sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** A play waiting for the playlist named by pendingPlaylistId to be loaded. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A service that does not answer the binding has no binder here.
            cache = binder instanceof LocalBinder ? (AudioCacheController) ((LocalBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** A playlist loaded by a PlaylistManager; plays it if a play waits for it. */
    static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistReady(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistReady(playlist);
    }

    private static void onPlaylistReady(final Playlist playlist) {
        // Read once into a local so the checks and the post use one instance even if onDestroy
        // clears the field meanwhile; with no running service the playlist is ignored.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A PLAY with id b and index 3 while holding playlist a stores b and 3; a
                    // loaded playlist b for which isValidIndex(3) holds starts that track,
                    // otherwise the play keeps waiting. autoPlay is cleared first, so a later load
                    // of the same playlist does not restart it.
                    if (service.autoPlay && playlist != null && AudioItem.equal(playlist.id, service.pendingPlaylistId)
                            && playlist.isValidIndex(service.pendingIndex)) {
                        service.autoPlay = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; the connection arrives
        // later, so the first track played may find no cache yet.
        Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        // Cleared only if it still points here, so a newer instance is not erased.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh LocalBinder for each bind, holding this service.
        return new LocalBinder<>(this);
    }

    /**
     * PLAY with a playlist id the service does not hold sends the intent's PLAYLIST_LOAD_INTENT
     * and plays once that playlist is loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Index -1 when absent, which play turns into the current or first track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // A null id plays from the held playlist; an unknown id with no load intent does
            // nothing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    autoPlay = true;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the play instead of leaving it waiting.
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored while Preparing, Paused or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            release();
            setState(PlaybackState.Stopped);
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous moves the index before play reads it; play prepares that track afresh
                // unless it is the paused current track.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist, or its current or first track for an index outside it. The
     * paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Falls back to the playlist's current index, and when that is invalid too, to whatever
        // next(MANUAL) selects.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                playlist.next(Playlist.Trigger.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resuming compares uri and title through sameAs, so the same track continues where it
        // paused without being prepared again.
        if (state == PlaybackState.Paused && item.sameAs(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before any broadcast, so a receiver asking for position or
        // duration gets -1 rather than the old track's values.
        release();
        currentItem = item;
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before the data source is chosen, so a failure below moves straight
        // from Preparing to Stopped.
        setState(PlaybackState.Preparing);
        try {
            String cachedPath = getCachedPath(item);
            // Sources are tried in order: a cached file, then the asset, then the URL; streaming
            // is true only for the last.
            streaming = cachedPath == null && !item.isAsset();
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String fileName = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Folder music and uri a.mp3 open the asset music/a.mp3.
                    fileName = playlist.folder + "/" + fileName;
                }
                // openFd needs the asset stored uncompressed; otherwise it throws a
                // FileNotFoundException, which ends in fail.
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor is allowed once setDataSource has returned.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation ends in onPrepared, or in onError, which calls fail.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            fail();
        }
    }

    /** The file of a web track the audio cache holds, or null. */
    private String getCachedPath(AudioItem item) {
        if (cache == null || !item.isDownloadable() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // A cache entry whose file is gone falls back to streaming the URL.
        return path != null && new File(path).exists() ? path : null;
    }

    /** Stopped first, so the screen shows the error message in the track title it clears on stop. */
    private void fail() {
        release();
        setState(PlaybackState.Stopped);
        // The message names the title, or the uri when the title is empty; play sets currentItem
        // before any step that can fail.
        String title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, title)));
    }

    private void release() {
        if (player != null) {
            // Nulling the field makes a second call do nothing and lets isTrackLoaded report no
            // track.
            player.release();
            player = null;
        }
    }

    /**
     * Every call broadcasts, even for an unchanged state, with the state name and the current
     * playerType.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, as an intent matches a filter only
        // if the filter lists every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Used once: 30000 seeks 30 seconds in, then the reset to 0 makes later tracks start at
        // the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The next track as the repeat mode and playback order say, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.Trigger.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            // Stopping releases the player, so position and duration then read -1.
            release();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /**
     * The action strings screens put in their start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the playlist neither stops the current track nor copies the player state into
        // the new one until the next setState.
        this.playlist = playlist;
    }

    /** False cancels a play that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF without a playlist, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from a URL, not from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Preparing does not count, as a MediaPlayer that is not yet prepared cannot report position
     * or duration.
     */
    public boolean isTrackLoaded() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Empty before any track has been played; otherwise the title, or the uri when the title
        // is empty.
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
}
