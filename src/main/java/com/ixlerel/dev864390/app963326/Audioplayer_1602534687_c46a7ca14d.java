/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies of tracks. The playlist is built directly from resource arrays, or, when it is
 * expandable, by a PlaylistManager service that loads, expands and saves a JSON file and answers
 * through local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers four local receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. The service connection callbacks and syncServicePlaylist reconcile the activity's
 * playlist with the one the audio service holds, and only broadcasts about the playlist on screen
 * update the controls. Shuffle and repeat modes persist in shared preferences, and the row context
 * menu reaches ringtone setting (through storage and system-settings permission flows), sharing, a
 * track info dialog and cache downloads.
 */
package com.ixlerel.dev864390.app963326;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click handler and the adapter's item click and context listener;
 * refreshPlaylistView passes it three times when it creates the PlaylistAdapter.
 */
public class Audioplayer_1602534687_c46a7ca14d extends AndromoActivity implements PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextListener, View.OnClickListener {

    private static boolean enabled = true;
    /**
     * Resolves whether a parent activity can be navigated to; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.NavigationHelper parentResolver = new AndromoActivity.NavigationHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in onStart; the play intents built in this class put a
     * player type of 0 into their extras regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the toolbar's derived color; the play, pause, skip buttons and time labels are tinted
     * with it.
     */
    private int activeColor = -536870913;
    /**
     * Tints the shuffle and repeat indicators while their mode is off; applyThemeColors derives it
     * by dimming the toolbar's primary color against activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack checks it to
     * decide whether it must bind again before the UI can follow the service.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a connection that has not been delivered yet.
     */
    private boolean bindingPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when one of its items is handled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int lastRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private MetadataTask infoTask;

    /**
     * Remembers a refresh spinner request made before onCreateOptionsMenu has found the refresh
     * item; the menu replays it, and it survives recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item; it is true only for expandable playlists, where onCreate starts
     * a load through the PlaylistManager.
     */
    private boolean refreshNeeded;
    /**
     * True when the playlist comes from the PlaylistManager rather than straight from the resource
     * arrays; onStop then saves it to the JSON file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and the connection callback and refreshPlaylistView clear it after use.
     */
    private boolean playFirstTrack;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none;
     * whichever of the connection callback or refreshPlaylistView sees playlist and service
     * together consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls during a
     * configuration change, and cleared again in onPause.
     */
    private boolean bRetainingConfig;

    /**
     * Once the cache service is bound, it points it at its meta file, merges this activity's own
     * cache file into it, and starts the cache reconciliation, which needs this service as well as
     * a playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LocalBinder binder = (LocalBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // explicitly set the cache meta file name
            cacheService.setCurrentFile("audio_cache.dat");

            // and the cache file name
            cacheService.mergeAndDelete("Audioplayer_1602534687_c46a7ca14d_cache.dat");
            // Called here as well as from refreshPlaylistView because the playlist and the cache
            // service arrive in either order, and startCacheSync does nothing until both are
            // present.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is left assigned; onStop sets cacheBound false as well when it
            // unbinds.
            cacheBound = false;
            infoTask = null;
        }
    };
    /**
     * Handles the audio service arriving: refreshes the controls, restarts the time blink if this
     * playlist is paused, reconciles the local and service playlists, and honours a pending
     * auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            LocalBinder binder = (LocalBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused track of this playlist is shown by a blinking time label, so the blink has
            // to resume when the activity reconnects to a paused service.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both playlists must exist for reconciliation; without a local playlist the service
            // keeps whatever it holds, and the pending auto-play request waits for
            // refreshPlaylistView.
            if (Audioplayer_1602534687_c46a7ca14d.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's instance so its current index and state drive the list rows; a
                    // different non-empty service playlist is left untouched and the local one
                    // kept.
                    if (Audioplayer_1602534687_c46a7ca14d.this.playlist.isSame(playlist)) {
                        Audioplayer_1602534687_c46a7ca14d.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // initial load if our local playlist has tracks, but the service doesn't
                    audioService.setPlaylist(Audioplayer_1602534687_c46a7ca14d.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A specific track request takes priority over playing the first track; both flags
                // are cleared afterwards so a later rebind does not restart playback.
                if (autoPlayTrack >= 0) {
                    // request to play specific track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // The icons follow the saved preferences first, so they are right even before any
            // playlist has been built.
            updatePlaybackModeIcons();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * The Blinker repeatedly runs this toggle while started; stopTimeBlink stops it and forces the
     * label visible so a pause never leaves the time hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Resolved in onCreate through AppLabel.getDefaultId and used to name the app in share text
     * when no track text is available.
     */
    int labelId = -1;
    /**
     * The trackInfo fields hold the content of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog(2) displays them, and the saved instance state carries them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched; parcelled as "GettingTrackInfo" so a recreated
     * activity treats the fetch as still pending, and cleared when the result arrives or the
     * progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared by isDifferentFromLastBad before a live stream lookup starts, and saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;
    /**
     * Refreshes the seek bar and current time once and then reposts itself every 1000 ms while the
     * service reports playing; once playback stops the chain ends until updateNowPlayingUi posts
     * it again.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {

            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none; SeekBar clamps the progress to its
                // minimum, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // recurse
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onCreate uses the restored value to force a fresh playlist load.
     */
    boolean bShowingTrackInfo;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone request through the permission
     * dialogs and the system settings round trip; codes 1, 2 and 3 stand for ringtone,
     * notification and alarm, and -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text for a track as its title followed by whichever of album, artist and
     * year are non-empty in parentheses, for example title "Song", album "A", no artist, year
     * "1999" gives "Song (A, 1999)", then appends the URI for web tracks and wraps the result in
     * the listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String res = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            name += artist;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else if (hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }

                // Web tracks also carry their address, separated by a space, so the shared text
                // links to the stream.
                if (item.isWebUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                res = name;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    res = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, res);
    }

    /**
     * Records the request and then either runs the storage permission flow or, when
     * WRITE_EXTERNAL_STORAGE is already granted, sets the sound at once; the permission path
     * finishes later in onRequestPermissionsResult using the pending fields.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals requestCode here, so the result
                                // arrives in onRequestPermissionsResult under the same 1, 2 or 3
                                // code.
                                ActivityCompat.requestPermissions(Audioplayer_1602534687_c46a7ca14d.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining or dismissing the explanation drops the pending request so
                            // a later permission result cannot act on a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; any code other than 1, 2 or 3
            // does nothing and just clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxPlaylistFileAgeMillis) {
        Intent startIntent = new Intent("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1602534687_c46a7ca14d_PlaylistManager.class);
        startIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602534687_c46a7ca14d_playlist.json");
        // onCreate passes 0 while the track info dialog is showing or pending and one day
        // otherwise, and onRestart passes one day.
        startIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistFileAgeMillis);
        startService(startIntent);
    }

    /**
     * The fetch listeners hand their result here; the task and pending item are cleared at once,
     * and the UI work is posted to the handler so the progress dialog is replaced by the info
     * dialog on the activity's main looper.
     */
    void showTrackInfo(AudioItem item, TrackResult res) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String metadata;
                    // With stream data the title becomes the track title, a blank line, and the
                    // current song, for example "Radio" and "Tune" gives "Radio", two line
                    // separators, then "Tune"; the status, listener counts and bitrate form the
                    // metadata block.
                    if (res != null && res != TrackResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = res.getSongTitle().length() > 0 ? (item.title + sep + sep + res.getSongTitle()) : item.title;
                        metadata = getString(res.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadata += sep;
                        metadata += getString(R.string.metadata_current_listeners, res.currentListeners, res.uniqueListeners);
                        metadata += sep;
                        metadata += getString(R.string.metadata_peak_listeners, res.peakListeners);
                        metadata += sep;
                        metadata += getString(R.string.metadata_max_listeners, res.maxListeners);
                        metadata += sep;
                        metadata += getString(R.string.metadata_bitrate, res.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }

                    trackInfoShoutcast = metadata;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only the title, the metadata block and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the description scrolled to the top; only a restored
                    // dialog reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    bShowingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }


    /**
     * Setting a system sound needs the WRITE_SETTINGS special access from API 23 on; older
     * versions have no runtime check for it.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playlistMode) {
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {

            int color;

            switch (playlistMode) {
                case SEQUENTIAL:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, then updates the
     * indicator, persists the choice and shows the optional message.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder playlistMode, String message) {

        if (playlist != null) {
            playlist.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistService = audioService != null ? audioService.getPlaylist() : null;

        if (playlistService != null) {
            playlistService.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list copies the local shuffle order so both lists agree on the
                // next track; it shuffles on its own only when there is no local playlist or the
                // copy fails.
                if (playlist == null || !playlistService.copyShuffleOrder(playlist)) {
                    playlistService.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; readSavedPlaybackOrder turns it back with valueOf, so
                // renaming a constant breaks saved preferences.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; the active color marks ONE_TRACK and
     * ALL_TRACKS, and OFF or any other value gets the plain drawable and the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            int color;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeResolver.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then to the local playlist, updates the indicator
     * and persists the name under REPEAT_MODE; menu callers pass a null message, so only the
     * button shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when playback is
     * running on the playlist shown here, and the button views are looked up lazily because onStop
     * and onCreate may leave the fields unset.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPauseButton = false;

        // hide pause button and show play button only if we are working with the current playlist
        if (playing && isPlayingCurrentPlaylist()) {
            // show the pause button
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL and true for any other URL that does not equal
     * lastBadStreamUrl, including when no bad URL has been recorded.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean differs = false;
        if (url != null) {
            if (!url.equals(lastBadStreamUrl)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * Shows an explanation and, on OK, opens the system screen for managing this package's
     * write-settings access with request code 50; onActivityResult resumes the ringtone request
     * from the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlerel.dev864390.app963326"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast instance is reused so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A derivedColor of -1 means none was computed: the active color becomes the contrast color of
     * the toolbar theme's primary color, or stays as before if the theme attribute is missing; the
     * inactive color is that primary color dimmed against the active one, or equals the active
     * color without a theme.
     */
    private void applyThemeColors(int derivedColor) {

        // setup our text and ui view colors
        if (derivedColor == -1) {
            // no derived color calculated, we use theme primary color
            int attrToolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0) {
                int primaryColor = ThemeResolver.getPrimaryColor(this, attrToolbarTheme);
                int whiteColor = ThemeResolver.getContrastColor(primaryColor);
                this.activeColor = whiteColor;
            }
        } else {
            this.activeColor = derivedColor;
        }
        this.inactiveColor = this.activeColor;
        int attrToolbarTheme = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            int primaryColor = ThemeResolver.getPrimaryColor(this, attrToolbarTheme);
            inactiveColor = ThemeResolver.getDimmedColor(primaryColor, this.activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when their mode is on.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device has telephony; any
     * failure shows a toast and stops, otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setRingtoneOrSound(int selected, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            // getTypeLabel throws for types other than ringtone, notification and alarm, so only
            // those three RingtoneManager types may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(selected)) {
            item = playlist.getItem(selected);
        }

        if (item != null) {

            if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.AUDIO_ITEM", item);
            startIntent.putExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            startIntent.putExtra("com.ixlerel.dev864390.app963326.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(startIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the index as current in the local playlist first, so the list highlights it even
     * without a service; playback starts only when the adapter yields an item and the service
     * reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // add playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.TRACK_INDEX", index);
            startService(intent);

            // bind service if needed
            trackTitleView = null;
            // Without a live connection the play intent is also used to bind, and
            // onServiceConnected refreshes the controls; with one the UI is refreshed straight
            // away.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localized name of a RingtoneManager type for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                typeName = getString(labelRes);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                typeName = getString(labelRes);
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                typeName = getString(labelRes);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    /**
     * statusText is kept even when the view is not found, so onSaveInstanceState and the state
     * checks in updateNowPlayingUi still see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Publishes an empty playlist skeleton with this activity's id, modes and class name through
     * the manager's static holder, then asks the manager to fill it from the four resource arrays
     * and save it afterwards; the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602534687_c46a7ca14d_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        // Uses the same id as the playlist onCreate builds from resources.
        expander.id = "Audioplayer_1602534687_c46a7ca14d/playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audioplayer_1602534687_c46a7ca14d_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1602534687_c46a7ca14d_track_files);
        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1602534687_c46a7ca14d_track_titles);
        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1602534687_c46a7ca14d_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1602534687_c46a7ca14d_track_types);
        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602534687_c46a7ca14d_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, restores the saved
     * scroll position and starts cache reconciliation, then handles a pending auto-play request.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1602534687_c46a7ca14d);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // Without a playlist or a service the pending auto-play flags stay set for the connection
        // callback to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so active playback is never interrupted; for example with
                // autoPlayTrack 2 and another list playing nothing starts, yet the request is
                // still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playing = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                // Returning here skips the reset below, which is harmless because playFirstTrack
                // is already false on this path.
                return;
            }
            playFirstTrack = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1602534687_c46a7ca14d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A private preferences file with a fixed name holds PLAYLIST_MODE and REPEAT_MODE, while
     * getPreferences, which the list position uses, stores per activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev864390.app963326.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority is the saved preference, then the local playlist, then the service, then OFF;
     * because readSavedRepeatMode defaults to OFF, the fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same priority as getRepeatMode: saved preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder mode = readSavedPlaybackOrder();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.PlaybackOrder readSavedPlaybackOrder() {
        Playlist.PlaybackOrder mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaybackOrder constant.
            mode = Playlist.PlaybackOrder.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Hands the bound cache service to the list, whose rows show the cache status, and reconciles
     * the cache entries of the shown playlist; onStop cancels the task.
     */
    private void startCacheSync() {
        PlaylistAdapter adapter = recyclerView != null ? (PlaylistAdapter) recyclerView.getAdapter() : null;
        if (adapter != null) {
            adapter.cacheService = cacheService;
        }
        // At most one task runs per start; the field is cleared only in onStop, so calls until
        // then just refresh the adapter's cache service reference.
        if (cacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Scrolls to the first fully visible row that saveListPosition stored in the per-activity
     * preferences, row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state and current index; nothing is written before the layout manager
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped; the
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device that
     * cannot take calls, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs a bound cache service and a non-empty file name; the name is resolved to a path by the
     * cache service before the file system is checked.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlaybackModeIcons() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    // keeps the service playlist and its current track in step with a freshly loaded playlist
    private void syncServicePlaylist(Playlist loaded) {
        // Without a service or a loaded playlist nothing changes, and when the service has no
        // playlist yet the loaded one is handed over directly.
        if (audioService != null && loaded != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.checkState();
                // When the service's playlist matches the local one only the player state is
                // copied; otherwise the service must hold the same playlist as the loaded one, or
                // the service is left alone entirely.
                if (!service.matches(playlist)) {
                    if (!service.isSame(loaded)) {
                        return;
                    }
                    int selected = service.getCurrentIndex();
                    // The service's current index is trusted only if it points at the item the
                    // service is playing; otherwise the loaded list is searched for that item and
                    // then for its URI, for example a list reordered so the playing track moved
                    // from 3 to 5 still selects 5.
                    if (selected == -1 || !AudioItem.areSame(service.getItem(selected), audioService.getCurrentItem())) {
                        // the position doesn't match, try by current item, then by url
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            selected = loaded.indexOf(current);
                            if (selected == -1) {
                                selected = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // An index of -1 from a failed search is not applied, so the loaded list keeps
                    // its own current track.
                    if (loaded.isValidIndex(selected)) {
                        loaded.setCurrentIndex(selected);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" key.
        return parentResolver.isParentReachable(this, "material");
    }

    /**
     * Before the options menu exists there is no refresh item to animate, so the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Two modes: when the service is absent or plays another list, the controls are reset to 0:00
     * with the no-track title and the rows redrawn; otherwise the seek bar takes the track's
     * duration and position, the progress updates start if playing, and a seek listener is
     * installed.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when none is shown or
                    // it is the no-track placeholder, so a title set by a broadcast or an error
                    // message is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String curTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    duration = audioService.getDuration();
                    String totTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(totTime);

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the once-per-second progress chain; progressRunnable keeps
                        // reposting itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the service is asked to seek only when it plays
                        // this list, while the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String curTime = TimeFormatter.format(progress);
                            setCurrentTime(curTime);
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE request,
     * because the intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent startIntent = new Intent("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602534687_c46a7ca14d_PlaylistManager.class);
        startIntent.putExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602534687_c46a7ca14d_playlist.json");
        Audioplayer_1602534687_c46a7ca14d_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Does nothing until the current time view has been looked up; stopping also forces the label
     * visible in case the blink left it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the group id naming the action and the item id carrying the row
     * position, which onContextItemSelected decodes; invalid rows get no menu items.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);

            // Group 6 opens the track info flow; it is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (allowNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download, cancel and delete (groups 11, 12, 13, 19) follow the row's cache status; play,
        // resume, pause, stop and restart (14 to 18) whether the row is the service's current track.
        if (selectedItem != null) {
            // Tracks unknown to the cache service, or any track while it is unbound, are treated
            // as an empty cache entry and so offer download.
            CacheItem cacheItem = cacheService != null && cacheService.containsItem(selectedItem.uri)
                    ? cacheService.getCacheItem(selectedItem.uri) : CacheItem.empty();
            if (selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // A row counts as current only when the service holds this playlist, the row is its
            // current index and playback is not stopped; current rows get resume or pause plus
            // stop and restart, others just play.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
            if (!current) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            } else {
                if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the system write-settings screen; with access now granted the
        // ringtone request is retried and may still go through the storage permission flow, and
        // when access was refused the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons: play hands the playlist to the service and starts its current
     * index, pause and stop forward to the service, prev and next skip in the service or only move
     * the local selection, and the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // add playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // start playback
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev864390.app963326.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder playlistMode = getPlaybackOrder();
                if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playlistMode = Playlist.PlaybackOrder.SHUFFLE;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onItemContextMenu; -1 or an unknown group falls back
     * to the superclass, and every other group reports the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnVal = true;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Setting a sound needs write-settings access first and storage permission
                    // second; without the former the system settings screen is opened and the flow
                    // resumes in onActivityResult.
                    if (allowRingtone) {
                        // Associate as ringtone
                        if (canWriteSettings()) {
                            requestSetRingtone(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (allowNotification) {
                        // Associate as notification sound
                        if (canWriteSettings()) {
                            requestSetRingtone(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }

                    break;
                }
                case 3: {
                    if (allowAlarm) {

                        // Associate as alarm sound
                        if (canWriteSettings()) {
                            requestSetRingtone(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                String text = getListeningToText(trackItem);
                                // getListeningToText wraps its result in the listening_to string,
                                // so this app-label fallback covers an empty formatted result.
                                if (text.length() == 0) {
                                    String name = AppLabel.getText(this, labelId);
                                    text = getString(R.string.listening_to, name);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts
                // the actual metadata fetch for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Download and play: builds a play intent for this row, wraps it in a
                // PendingIntent the cache service fires when the download completes, and asks the
                // bound cache service to download, or starts it with DOWNLOAD and AUTOPLAY extras
                // when unbound.
                case 11: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {

                            int playIntentFlags = 0;
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next(), because the platform merges PendingIntents
                            // whose request codes and intents match, which would let a later track
                            // replace an earlier one.
                            int playRequestCode = RequestCodes.next();

                            Intent serviceIntent = null;
                            String title = trackItem.title;

                            Intent intent = new Intent("com.ixlerel.dev864390.app963326.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev864390.app963326.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1602534687_c46a7ca14d_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev864390.app963326.extra.TITLE", title);
                            }

                            // The play intent also carries a pending load intent for the playlist
                            // JSON file, together with the playlist id and the manager's action
                            // prefix.
                            Intent loadIntent = Audioplayer_1602534687_c46a7ca14d_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1602534687_c46a7ca14d_playlist.json");
                            intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent callback = PendingIntent.getService(this, playRequestCode, intent, playIntentFlags);

                            if (callback != null) {

                                if (cacheService != null) {

                                    cacheService.download(trackItem.uri, false, true, callback);

                                } else {

                                    serviceIntent = new Intent("com.ixlerel.dev864390.app963326.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY_INTENT", callback);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download only: same route as group 11 but without a play callback, with AUTOPLAY
                // false when going through an intent.
                case 12: {
                    if (playlist != null) {
                        Intent serviceIntent;
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {

                            if (cacheService != null) {

                                cacheService.requestDownload(trackItem.uri);

                            } else {

                                serviceIntent = new Intent("com.ixlerel.dev864390.app963326.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; while it is unbound the choice does
                // nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.requestCancelDownload(trackItem.uri);
                        }
                    }
                }
                break;
                // Resume goes through the same path as play: playTrack hands over the playlist and
                // sends the play action for this index.
                case 14:
                case 15: {
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; for any other row they do nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
                // Restart resets the stored value under the row's item key to 0 in the cache
                // service and, when the row is the playing track, also seeks the service to 0; the
                // rows are redrawn whenever something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean removeCache = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setValue(playlist.getItemKey(index), 0);
                            }
                            removeCache = true;
                        } else if (cacheService != null) {
                            cacheService.setValue(playlist.getItemKey(index), 0);
                            removeCache = true;
                        }

                        if (removeCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent when the service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent serviceIntent = new Intent("com.ixlerel.dev864390.app963326.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlerel.dev864390.app963326.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteFromCache(trackItem.uri);
                            }
                        }
                    }
                }
                break;
                default: {
                    returnVal = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            returnVal = super.onContextItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, reads the auto-play request,
     * then chooses the playlist source: an expandable playlist is requested from the
     * PlaylistManager and arrives by broadcast, any other is built from the resource arrays at
     * once; if the manager is already busy the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1602534687_c46a7ca14d_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide the recycler view; it is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelId == -1) {
            labelId = AppLabel.getDefaultId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // The track info counts as pending when the dialog was showing or a fetch was in
            // progress, since pendingTrackItem was parcelled.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            bShowingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, and updateNowPlayingUi keeps it
            // unless it is empty or the placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's explicit track index can trigger auto-play from this activity start.
        playFirstTrack = false;

        if (!Audioplayer_1602534687_c46a7ca14d_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1602534687_c46a7ca14d_track_types,
                    R.array.Audioplayer_1602534687_c46a7ca14d_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A pending or visible track info dialog forces a load with maximum age 0;
                // otherwise a saved playlist file up to one day old is accepted.
                startPlaylistLoad(!bShowingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1602534687_c46a7ca14d/playlist_1";
                Playlist.Builder fromResources = builder.fromResources(this,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_files,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_titles,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_descriptions,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_types);
                fromResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                fromResources.playbackOrder = getPlaybackOrder();
                fromResources.repeatMode = getRepeatMode();
                fromResources.activityClassName = getClass().getName();
                playlist = fromResources.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is still working, these flags come from the saved state after
            // recreation, and are computed fresh only on a first start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_types,
                        R.array.Audioplayer_1602534687_c46a7ca14d_track_files);
            }
            // Expansion already in progress keeps the refresh spinner running until the
            // PLAYLIST_EXPANDED or ERROR broadcast stops it.
            if (Audioplayer_1602534687_c46a7ca14d_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no color derived from a toolbar swatch yet; onToolbarSwatchReady applies the
        // colors again when one is.
        applyThemeColors(-1);
    }

    /**
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only for
     * expandable playlists, capturing it so the spinner can be attached and replaying a spinner
     * request made earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnVal = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, returnVal);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding and receiver cleanup
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow items; repeat choices apply only when a playlist exists,
     * refresh saves the scroll position before expanding so the reloaded list can return to it,
     * and share builds its text from the service, the local playlist, or the app label in that
     * order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SHUFFLE;
                setShuffleMode(mode, null);
                returnVal = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder mode = Playlist.PlaybackOrder.SEQUENTIAL;
                setShuffleMode(mode, null);
                returnVal = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    returnVal = super.onOptionsItemSelected(item);
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    returnVal = super.onOptionsItemSelected(item);
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    returnVal = super.onOptionsItemSelected(item);
                }
            }
            break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnVal = true;
            }
            break;
            case R.id.share: {
                String text = "";
                // A loaded track in the service gives its now-playing text plus, for web tracks,
                // the URL; the placeholder no-track text is never shared.
                if (audioService != null && audioService.isTrackLoaded()) {

                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // additionally, if there is track url add it
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebUrl()) {
                        String url = current.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += url;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        text = getListeningToText(current);
                    }
                }
                if (text.length() == 0) {
                    String name = AppLabel.getText(this, labelId);
                    text = getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            }
            break;
            default: {
                returnVal = super.onOptionsItemSelected(item);
            }
            break;
        }
        return returnVal;
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it after a
     * reload or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        // store playlist ui settings
        saveListPosition();
        bRetainingConfig = false;
    }

    /**
     * For dialog 2 the title always shows, with a no-title text when empty, while artist, album,
     * year, the metadata block and the description each show heading, divider and text only when
     * non-empty; dialog 3 starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (bShowingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // artist line
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                // album line
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                // year line
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                // description line
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // apply saved scrollView position
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, since a ScrollView
                            // without measured content cannot move to the restored offset.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are resolved by TrackResolver unless the URL equals the last bad one,
            // in which case the dialog shows just the title and description; assets are read
            // through a file descriptor, and other items are loaded remotely by URI.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;

                        AudioplayerPlaybackListener listener = new AudioplayerPlaybackListener(this, item);
                        TrackResolver res = new TrackResolver(listener);
                        metadataTask = res;
                        res.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    AudioplayerTrackInfoListener listener = new AudioplayerTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        TrackInfoLoader infoLoader = new TrackInfoLoader(listener);
                        metadataTask = infoLoader;
                        try {
                            String fileName = item.uri;
                            String path = playlist.folder;
                            // A non-empty playlist folder is prefixed to the asset name, for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (path != null && (!"".equals(path))) {
                                fileName = path + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            infoLoader.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AudioplayerTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoLoader trackTask = new RemoteTrackInfoLoader(listener);
                        metadataTask = trackTask;
                        trackTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for instance after the state was lost, a toast runnable is
                // posted instead of a fetch.
                if (handler != null) {
                    handler.post(new AudioplayerToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu item that matches the current playback order and repeat mode each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi;
        SubMenu sm;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.PlaybackOrder order = getPlaybackOrder();
                mi = sm.findItem(order == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                mi = sm.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the codes requestSetRingtone uses; an empty grant array means the
        // request was cancelled, and the pending track index chooses the track.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after any result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rebuilt on restart: an EXPANDED status re-runs expansion
        // and a SAVED status reloads the file, accepting one day of age.
        if (playlistExpandable) {
            AdBanner.reset();
            PlaylistStatus status = Audioplayer_1602534687_c46a7ca14d_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog contents, menu flags, the title and the pending fetch item; the dialog's scroll
     * position is read live from its scroll view so onPrepareDialog can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", bShowingTrackInfo);
        if (bShowingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lets code running later in the same configuration change see that the instance
        // is being retained; onPause resets it.
        bRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services unless already bound or pending, registers the four local
     * receivers once each, and refreshes the controls, which show the reset state until the audio
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // sync with audio service
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.ixlerel.dev864390.app963326.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev864390.app963326.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is already true while the
            // connection is still on its way, and onStop unbinds in that case too.
            cacheBound = bindService(new Intent("com.ixlerel.dev864390.app963326.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // UI updates from audio/ringtone/playlist services
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev864390.app963326.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev864390.app963326.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev864390.app963326.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev864390.app963326.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev864390.app963326.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev864390.app963326.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task so the next start can run a new one, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {

        super.onStop();

        // persist playlist to file on stop
        if (playlistExpandable && !Audioplayer_1602534687_c46a7ca14d_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // sync with audio service, also when the connection has not arrived yet
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // UI updates receiver
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // release ui resources
        trackTitleView = null;
        seekBar = null;

        // stop spinner animation if active
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int derivedColor) {
        // A swatch color of -1 means none was produced, and the controls keep their background.
        if (swatchColor != -1) {
            LinearLayout controlsContainer;
            this.toolbarColor = swatchColor;
            controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        // setup our text and ui view colors
        applyThemeColors(derivedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The framework creates each managed dialog once and reuses it through onPrepareDialog; dialog
     * 2 keeps its inflated view in trackInfoView for filling and saving, and dialog 3 is removed
     * by removeDialog so it is rebuilt each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogView;
        dialogView = null;

        if (id == 2) {
            // inflate the track info view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // prepare the dialog box
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView);
            // ok button
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    bShowingTrackInfo = false;
                }
            });
            // on cancel
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    bShowingTrackInfo = false;
                }
            });
            // finish
            dialogView = builder.create();

        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialogView = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog aborts the fetch and forgets the item; when
                    // no task is set the dialog just closes.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialogView = super.onCreateDialog(id);
        }
        return dialogView;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries against the playlist on a background thread: a cached entry whose
     * file is gone or whose cache is disabled becomes unavailable, a DOWNLOADED entry becomes
     * available or reverts to NONE, queued entries are downloaded when auto-download is on, and
     * play status is set from the service; it returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1602534687_c46a7ca14d activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item matches no track in this
                    // one.
                    AudioItem audioItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.sameAs(audioItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setState(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingPlaylist && isPlayingTrack) {
                                CacheItem.Status playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, for
                                    // example stopped or preparing, keeps its cache status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setState(url, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file availability is reconciled; play states
                    // and auto-downloads are left alone.
                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result = (Boolean) changed;
            // A cancelled task or an unchanged cache leaves the rows alone; otherwise they are
            // redrawn.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors audio service broadcasts into the controls, but only while the service holds the
     * playlist shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // update only if we are playing the list on screen
                return;
            }

            if ("com.ixlerel.dev864390.app963326.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev864390.app963326.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the name of a PlaybackState constant, otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position; Stopped
                    // resets progress and clears a real title; Playing refreshes everything;
                    // Paused starts the time blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // update seek/current controls
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // on every update request to redraw all list rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev864390.app963326.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixlerel.dev864390.app963326.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTime(currentTime);
                }
            } else if ("com.ixlerel.dev864390.app963326.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track placeholder; a new text arriving while the
                // service is stopped and a title is already shown clears the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // clear the text if service is stopped and we already have a track name
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlerel.dev864390.app963326.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev864390.app963326.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev864390.app963326.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev864390.app963326.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev864390.app963326.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Redraws every row on any cache status change, since the rows show each track's cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cache status changed: the rows show it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the local one with
     * the saved modes, is synced to the service and shown; a missing file triggers expansion; and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sync the service only if it has no playlist or already plays the one on screen
                boolean sync = true;
                // Evaluated as "no service, or the service holds a different playlist", so sync is
                // false in those cases, and it is computed against the old local playlist before
                // it is replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playOrder = getPlaybackOrder();
                Playlist fromFile = Audioplayer_1602534687_c46a7ca14d_PlaylistManager.getLoadedPlaylist();
                if (fromFile != null) {
                    playlist = fromFile;
                    // The saved preferences override whatever modes the file recorded.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updatePlaybackModeIcons();
                    // The adopted playlist is written back at once; the expanded branch below
                    // skips this because the expand request already asked the manager to save.
                    savePlaylistToFile();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // need to expand a new playlist, so start background intent service
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sync = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playOrder = getPlaybackOrder();
                Playlist fromFile = Audioplayer_1602534687_c46a7ca14d_PlaylistManager.getLoadedPlaylist();
                if (fromFile != null) {
                    playlist = fromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updatePlaybackModeIcons();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist could be
                // read.
                stopRefreshSpinner();
                return;
            }
            // Together the two tests match only the ERROR action; PLAYLIST_SAVED needs no handling
            // here.
            if (!"com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev864390.app963326.Audioplayer_1602534687_c46a7ca14d.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev864390.app963326.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must carry the name of a PlaylistStatus constant, otherwise
                    // valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // remove the refresh spinner
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
