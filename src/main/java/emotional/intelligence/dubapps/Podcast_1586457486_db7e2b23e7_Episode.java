/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel and delete it. Playback goes through a bound AudioService and cached
 * files through a bound AudioCacheService. Commands are direct calls when a service is bound, or
 * Intents passed to startService when it is not. Three local broadcast receivers turn service
 * events into UI updates, and each keeps only events for the shown track by comparing URIs with
 * getCurrentUri or indexes with trackIndex. Bindings and receivers are set up in onStart and
 * removed in onStop, and loadTrack switches the shown episode and refreshes text, seek bar, status
 * and menus from it.
 */
package emotional.intelligence.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1586457486_db7e2b23e7_Episode extends AndromoActivity {
    /**
     * Item ids for the long-press context menu that onCreateContextMenu builds and
     * onContextItemSelected dispatches. addMenuItem adds them in group 0 and skips an id that is
     * already in the menu.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEM_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_ITEM_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 13;
    private static final int PLAY_STREAMING_MENU_ITEM_ID = 14;
    private static final int PLAY_MENU_ITEM_ID = 15;
    private static final int PAUSE_MENU_ITEM_ID = 16;
    private static final int STOP_MENU_ITEM_ID = 17;
    private static final int REWIND_MENU_ITEM_ID = 18;
    private static final int DELETE_MENU_ITEM_ID = 19;

    private static AndromoActivity.ReachabilityChecker navigationHelper = new AndromoActivity.ReachabilityChecker();
    /**
     * Filled once in onCreate from ThemeHelper.getIndex while it is still -1, and read in
     * loadTrack to fetch a label.
     */
    int themeResId = -1;
    /**
     * Only a default. onStart replaces it with the mode stored by PodcastPreferences, and the play
     * button and the PLAY context item use that mode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Playlist that holds the shown episode. It starts null and is filled from the PlaylistManager
     * in onStart or onNewIntent. When the service holds an equal list, onServiceConnected replaces
     * it with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the shown episode, where -1 means none is loaded. Only loadTrack sets
     * it after finding a valid item, apart from the saved-state restore in onCreate. It is saved
     * under the key Track.
     */
    private int trackIndex = -1;
    /**
     * While this is false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;

    // Download options are offered only when this is set
    private static boolean downloadEnabled;

    /**
     * View references are looked up on first use. onStop clears statusText and seekBar so that
     * both are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Kept from onCreateOptionsMenu so that updateMenuItems and updateGoToTrackItem can toggle
     * visibility later without rebuilding the menu.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Main-thread handler. It delays restoring the status line after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * The Requested flags are set before bindService and the Bound flags in onServiceConnected, so
     * onStart does not bind a second time while a connection is pending. onStop unbinds when
     * either flag is set and then clears all of them.
     */
    private boolean serviceBindRequested;
    private boolean audioBound;
    private AudioService audioService;

    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * onStart creates each receiver and registers it with the LocalBroadcastManager only while the
     * field is null. onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Handles playback events from AudioService. STATE_CHANGED updates the controls only when the
     * reported player type is the 2 this activity sends, the playlist's current index equals
     * trackIndex and the service item matches. Any other state change resets the seek bar, shows
     * the play button and stops the blink. POSITION_CHANGED moves the seek bar and stores the
     * position. TRACK_CHANGED loads the new track. NOW_PLAYING_TEXT_CHANGED is received but
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("emotional.intelligence.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("emotional.intelligence.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("emotional.intelligence.dubapps.extra.CURRENT_ITEM");
                boolean shouldUpdate = false;
                if (playerType == 2) {
                    if (playlist != null && currentAudioItem != null
                            && playlist.getCurrentIndex() == trackIndex
                            && currentAudioItem.isSameAs(playlist.getCurrentItem())) {
                        shouldUpdate = true;
                    }
                }
                if (shouldUpdate) {
                    // valueOf throws IllegalArgumentException when STATE is not a PlaybackState
                    // name, and NullPointerException when STATE is missing.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                    setStatusBlinkState(playbackState);
                    // In this handler, only a Playing state can change the visibility of the
                    // go-to-current-track item.
                    if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing)

                        updateGoToTrackItem();

                } else {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if ("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILE");
                // Positions for other episodes are dropped, so a track playing elsewhere does not
                // move the seek bar of the episode shown here.
                if (isCurrentUri(url)) {
                    int seekPosition = intent.getIntExtra("emotional.intelligence.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Storing the position lets setupSeekBar and restoreDownloadProgress show
                        // it again through getProgress when the screen is reopened.
                        audioCacheService.setProgress(url, seekPosition);
                    }
                }
            } else if (!"emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                    // This local shadows the field, which is why the comparison below qualifies it
                    // with the outer this. An index equal to the shown one is skipped, so the same
                    // views are not loaded again.
                    int trackIndex = intent.getIntExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", -1);
                    if (trackIndex != Podcast_1586457486_db7e2b23e7_Episode.this.trackIndex) {
                        loadTrack(trackIndex);
                    }
                } else if ("emotional.intelligence.dubapps.broadcast.ERROR".equals(action)) {
                    // The ERROR cache status text is shown only while the audio service is bound.
                    if (audioService != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                        showCacheStatus(state);
                    }
                }
            }
        }
    }

    /**
     * Reports FileDownloader progress, cancellation and errors, each only for the shown episode's
     * URI. An empty or missing URI in the broadcast never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("emotional.intelligence.dubapps.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("emotional.intelligence.dubapps.extra.TOTAL_BYTES", 0L);
                    // A total of 0 means the size is unknown, so only the byte count is shown and
                    // the progress bar is left as it is. With a known size, for example 250000 of
                    // 1000000 bytes, the bar gets max 1000000 and progress 250000. It stays
                    // visible until the progress reaches the total.
                    if (size > 0L) {
                        String text = context.getString(R.string.downloading_x_of_y_bytesize);
                        text = TimeFormatter.formatByteProgress(context, progress, size, text);
                        setStatusMessage(text);

                        // Both longs pass through TimeFormatter.clampToInt because the ProgressBar
                        // takes int values.
                        int progressValue = TimeFormatter.clampToInt(progress);
                        int sizeValue = TimeFormatter.clampToInt(size);

                        updateDownloadProgress(progressValue, sizeValue);
                    } else {
                        String text = context.getString(R.string.downloading_x_bytesize);
                        text = TimeFormatter.formatByteCount(context, progress, text);
                        setStatusMessage(text);
                    }
                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                    showCacheStatus(state);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is wrapped in the error_message
                    // string. Otherwise the generic ERROR cache-state text is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        errorMessage = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorMessage);
                    } else {
                        CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                        showCacheStatus(state);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the status line, the download bar and the menu in step with AudioCacheService events
     * for the shown episode. LOADED is matched by cache file name instead of URI. DOWNLOADED and
     * ALREADY_IN_CACHE share one path.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
                // Accepts both file names that cacheConnection passes to switchToFile and
                // mergeAndDelete. Loading either one refreshes the visibility of download, cancel
                // and delete.
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast_1586457486_db7e2b23e7_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();

                    updateMenuItems();

                    CacheItem.CacheState state = CacheItem.CacheState.DOWNLOADED;
                    showCacheStatus(state);

                    // Records the DOWNLOADED status. saveCachePosition adds the service's current
                    // playback position when it gets one other than -1.
                    saveCachePosition(uri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusMessage = context.getString(R.string.status_deleted);
                    setStatusMessage(statusMessage);

                    // The deleted message stays for 4500 ms. The runnable then shows PLAYING or
                    // PAUSED when the audio service reports so, or otherwise the cache service's
                    // status for the current URI. It always refreshes the menu, even when no
                    // status applies.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheState state;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        state = CacheItem.CacheState.PLAYING;
                                        showCacheStatus(state);
                                    } else if (audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                        showCacheStatus(state);
                                    } else if (audioCacheService != null) {
                                        state = audioCacheService.getStatus(getCurrentUri());
                                        showCacheStatus(state);
                                    }
                                } else if (audioCacheService != null) {
                                    state = audioCacheService.getStatus(getCurrentUri());
                                    showCacheStatus(state);
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast_1586457486_db7e2b23e7_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    CacheItem.CacheState state = CacheItem.CacheState.CANCELLED;
                    showCacheStatus(state);

                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        errorMessage = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorMessage);
                    } else {
                        CacheItem.CacheState state = CacheItem.CacheState.ERROR;
                        showCacheStatus(state);
                    }

                    updateMenuItems();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file under FILE rather than FROM_URI, unlike the other
                // cache events.
                String file = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String value = intent.getStringExtra("emotional.intelligence.dubapps.extra.STATUS");
                    if (value != null) {
                        // valueOf throws when STATUS is not a CacheState name. A missing
                        // STATUS is skipped by the null check above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(value);
                        showCacheStatus(state);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * If the binder's serviceReference yields null, the connection is ignored: audioBound stays
     * false and the seek bar is not set up.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;

            setupSeekBar();

            // Reconciles the two playlists. An empty service playlist receives this one. An equal
            // one replaces the local instance, so both sides read the same object and its current
            // index. A different one is replaced only when its state is not Preparing, Playing or
            // Paused, so playback of another list is not cut off.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else {
                    boolean playing =
                            currentPlaylist.state == AudioService.PlaybackState.Preparing ||
                                    currentPlaylist.state == AudioService.PlaybackState.Playing ||
                                    currentPlaylist.state == AudioService.PlaybackState.Paused;
                    if (!playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                    }
                }

                supportInvalidateOptionsMenu();

                // A track that the service has paused, and that is also the one shown here, starts
                // blinking its elapsed time again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's list only when
                // the list was set for player type 2, is not empty, and has an owner class name
                // equal to this class or an owner tag that this class name contains. It then shows
                // that playlist's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String className = Podcast_1586457486_db7e2b23e7_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.ownerTag)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Switches to the shared file audio_cache.dat before handing the podcast-specific
                // file to mergeAndDelete. onStart repeats the same pair when the service is
                // already bound.
                audioCacheService.switchToFile("audio_cache.dat");

                audioCacheService.mergeAndDelete("Podcast_1586457486_db7e2b23e7_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);

                        // The saved position is shown only when this episode is not the service's
                        // current track in the same playlist. Otherwise setupSeekBar shows the
                        // live position.
                        boolean playing = false;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            playing = playlist.isSameAs(currentPlaylist) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }
                        if (!playing) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the view up on first use. Callers test the result and then use the seekBar field,
     * which this call has just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * NONE, which is also the result when the cache service is unbound, falls back to
     * defaultState. For example, a streamed track that is not in the cache reports NONE and the
     * Playing branches show PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ? state : defaultState;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A white title color leaves both backgrounds unchanged; any other color paints the control
     * strip and the episode header. The tintColor parameter shadows the field and is passed to
     * applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int tintColor) {
        if (titleColor != Color.WHITE) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tintColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The parameter hides the field of the same name, and that field is not changed here.
     * Color.WHITE means the tint is derived from the theme: the text color of the
     * toolbar_theme. If that attribute is missing, tintColor keeps its current value.
     */
    private void applyTint(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, attrId));

                tintColor = toolbarColor;
            }
        } else {
            tintColor = toolbarColor;
        }

        // findViewById returns null when the id is missing from the inflated layouts, so each view
        // is checked before it is tinted.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }


        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart and removed in onStop goes through this manager, so
        // it must exist before onStart runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586457486_db7e2b23e7_activity_title);

        // Replaces the music_controls stub with episode_controls. Passing -1, which is View.NO_ID,
        // to setInflatedId lets the inflated root keep its own id. If inflation returns null, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A long press on play, on pause or on the button area opens the context menu that
        // onCreateContextMenu builds.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (themeResId == -1) {
            themeResId = ThemeHelper.getIndex(this, "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7");
        }

        // Restores the shown track index. onStart then loads it, because trackIndex is no longer
        // -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int incomingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
                loadTrack(incomingTrackIndex);
            }
        }

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE makes applyTint take the tint from the toolbar theme. onToolbarSwatchReady
        // applies its own tint whenever it is called.
        applyTint(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fills the playlist on the first start. A list already held, including one taken from the
        // service, is kept.
        if (this.playlist == null) {
            this.playlist = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int playlistTrackIndex;
            // A kept index wins over the launch intent's TRACK_INDEX, so a restart shows the same
            // episode. Loading again also refreshes the views from the current cache and service
            // state.
            if (this.trackIndex != -1) {
                playlistTrackIndex = this.trackIndex;
                loadTrack(playlistTrackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistTrackIndex != -1) {
                        loadTrack(playlistTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Only binds, with BIND_AUTO_CREATE. The service's onBind receives this intent, with the
        // START action and PLAYER_TYPE 2.
        if (!audioBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while it is bound. When it is already bound, the file
        // switch and merge from cacheConnection are run again.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Podcast_1586457486_db7e2b23e7_cache.dat");
        }

        // Registered only while null. onStop unregisters the receiver and sets the field to null,
        // so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("emotional.intelligence.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refreshes the seek bar now. Before the audio service connects this returns early, and
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces getIntent, so later starts read its TRACK_INDEX. A missing
        // extra, read as -1, keeps the track that is shown.
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int incomingTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (incomingTrackIndex != -1) {
                loadTrack(incomingTrackIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back under the same key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each listener has one shared instance, so updateControlButtons can point the button area at
     * one or the other.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Plays with the mode from the preferences. The context menu can force STREAM instead.
            playWithType(playerType);
            String activityTitleForAnalytics = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Must run before the references are cleared below, so that the bound cache service is
        // still passed in.
        AudioCacheService.requestSave(this, audioCacheService);

        // Also unbinds when a bind was requested but has not connected yet, which releases the
        // pending connection.
        if (audioBound || serviceBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The menu item references are kept so their visibility can change later without inflating
        // the menu again.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track appears only when the service holds the same playlist and that playlist's
        // current index is set and differs from the shown track. For example, it appears when the
        // service is on index 4 while index 2 is shown.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                int currentTrackIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete stay hidden unless downloads are enabled, the cache service
        // is bound and a playlist is loaded.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem currentItem = playlist.getItem(trackIndex);

            // Download and cancel require a remote item that is not yet in the cache.
            boolean downloadableSource = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadableSource && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                // Cancel counts a QUEUED item as well as one that is DOWNLOADING.
                cancelDownloadItem.setVisible(downloadableSource && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                // Delete appears only for a remote item whose file is in the cache.
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() &&
                        audioCacheService.isDownloaded(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                // Builds "title (subtitle, length, date)" from whichever parts are non-empty, in
                // that order, and then appends the URI after a space. A date that DateParser
                // cannot read is left out; a parsed date is formatted with abbreviated units. For
                // example, with no subtitle and a length of 45:00, the result is "title (45:00)"
                // followed by the URI.
                String sharedUri = "";
                String channelTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String subtitle = audioItem.subtitle;

                        String lengthText = audioItem.lengthText;
                        String dateText = audioItem.date;

                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasLength = lengthText != null && lengthText.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasSubtitle || hasLength || hasDate) {
                            title = title + " (";
                            if (hasSubtitle) {
                                title += subtitle;
                                if (hasLength) {
                                    title += ", " + lengthText;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        dateText = DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + dateText;
                                    }
                                }
                            } else if (hasLength) {
                                title += lengthText;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        dateText = DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        title += ", " + dateText;
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    dateText = DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    title += dateText;
                                }
                            }
                            title += ")";
                        }
                        sharedUri = title + " " + audioItem.uri;
                    }
                    // With a playlist loaded, the built text replaces the window title as the
                    // argument of the listening_to string.
                    channelTitle = sharedUri;
                }

                // Share and preferences build an intent and break to the startActivity call at the
                // end. Every other handled case returns directly.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, channelTitle));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. When there is no current index (-1) or no
                // playlist, a toast explains why.
                int message;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    message = R.string.no_current_track;
                } else {
                    message = R.string.error_no_playlist;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. It seeks to 0 and clears
                // the saved position of the playlist's current item. It resets the seek bar only
                // when the service is on the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                // Stop goes out as a STOP intent rather than a direct call, and also only when the
                // service holds this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("emotional.intelligence.dubapps.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.download:
                // A bound cache service is called directly. Otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY false, and startService starts the service if it
                // is not running.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // PLAY, PLAY_STREAMING and a DOWNLOAD_AND_PLAY that finds an item break out to the shared
        // ending. Every other case returns true directly.
        switch (item.getItemId()) {
            case PLAY_STREAMING_MENU_ITEM_ID:
                // Streams no matter which mode is stored.
                playWithType(PlayerMode.STREAM);
                break;
            case STOP_MENU_ITEM_ID:
                if (isPlaylistActive()) {
                    intent = new Intent("emotional.intelligence.dubapps.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case REWIND_MENU_ITEM_ID:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case PAUSE_MENU_ITEM_ID:
                // Pauses only when the service is on the shown track of this playlist.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case PLAY_MENU_ITEM_ID:
                playWithType(playerType);
                break;
            case DOWNLOAD_ONLY_MENU_ITEM_ID:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case DOWNLOAD_AND_PLAY_MENU_ITEM_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // A fresh value from RequestCodeSource, together with the playlist, index
                        // and title, builds the PendingIntent. The cache service receives it as
                        // the autoplay action, either by a direct call or as the AUTOPLAY_INTENT
                        // extra.
                        int nonce = RequestCodeSource.next();
                        PendingIntent action = Podcast_1586457486_db7e2b23e7.createPlayPendingIntent(this, playlist,
                                trackIndex, item2.title, nonce);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentUri(), false, true, action);
                        } else {
                            intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", true);
                            intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT", action);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item at trackIndex, and nothing is
                // downloaded.
                return true;
            case CANCEL_DOWNLOAD_MENU_ITEM_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case DELETE_MENU_ITEM_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        String activityTitleForAnalytics = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items are offered by state. A remote item that is not in the cache gets download choices
        // when they are enabled and allowed, plus cancel, plus stream unless it is already
        // streaming, downloading, downloaded, playing or paused, and pause and stop as they apply.
        // Any other item gets play unless this track is playing, and pause and stop as they apply.
        // Rewind needs seek progress above 0, and delete needs the file in the cache.
        super.onCreateContextMenu(menu, v, menuInfo);
        // Nothing except the header is added unless the cache service is bound and a playlist is
        // loaded.
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM_ID,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD_ONLY_MENU_ITEM_ID,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM_ID,
                            R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                CacheItem.CacheState state;
                // state is assigned inside the condition, and the outer check already guarantees a
                // non-null cache service here.
                boolean streamable = audioCacheService != null
                        && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING
                        && state != CacheItem.CacheState.PAUSED;
                if (streamable) {
                    addMenuItem(menu, PLAY_STREAMING_MENU_ITEM_ID,
                            R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_MENU_ITEM_ID,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    addMenuItem(menu, STOP_MENU_ITEM_ID,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isCurrentPlaying is false, so play is always added and
                // isPlaying is never reached.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_MENU_ITEM_ID,
                            R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY_MENU_ITEM_ID,
                            R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_MENU_ITEM_ID,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    addMenuItem(menu, STOP_MENU_ITEM_ID,
                            R.string.audio_context_menu_stop);
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, REWIND_MENU_ITEM_ID,
                        R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, DELETE_MENU_ITEM_ID,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the item in group 0 with order 0 and skips an id already in the menu, so no item
     * appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitleId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(0, itemId, 0, itemTitleId);
        }
    }

    /**
     * The seek bar position becomes the start offset of the next PLAY, so a position dragged to
     * while stopped is used.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts the shown track; a missing playlist or an invalid trackIndex does nothing. The bound
     * service first gets this playlist with cache use turned on. Local files and assets always
     * play. Remote items that are not live play from the cache when downloaded, stream in STREAM
     * mode, and otherwise start a download once storage is checked. A remote item with no cache
     * service shows an error toast. The parameter shadows the field.
     */
    private void playWithType(PlayerMode playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);

                // The seek bar value goes out as SEEK_TO and is also stored as the cache progress,
                // so the service and the cache share the same offset.
                int seekPosition = getSeekPosition();
                intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.uri, seekPosition);
                }
                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

                showCacheStatus(state);

                startAndBindAudio(intent);
            } else if (!audioItem.streamType.isLive() && audioItem.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isDownloaded(audioItem.uri)) {
                        Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(audioItem.uri, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;

                        // If the service is already on this URI and streaming, the status reads
                        // STREAMING even though a download exists.
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
                            if (audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                        }

                        showCacheStatus(state);

                        startAndBindAudio(intent);
                    } else if (playerType == PlayerMode.STREAM) {
                        Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(audioItem.uri, seekPosition);

                        CacheItem.CacheState state = CacheItem.CacheState.STREAMING;

                        // In the same way, a service already playing this URI from the cache shows
                        // PLAYING instead of STREAMING.
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
                            if (audioService.isPlayingFromCache()) {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        }

                        showCacheStatus(state);

                        startAndBindAudio(intent);
                    } else {
                        // Any mode other than STREAM downloads first. This passes true to
                        // startDownload where the download-only actions pass false.
                        if (isDownloadable(audioItem.uri)) {
                            String fromUri = audioItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                // External storage is checked first. The current seek position is
                                // saved before the download request, and a request that is refused
                                // shows a toast.
                                if (NetworkChecker.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(audioItem.uri,
                                            getSeekPosition());
                                    if (!audioCacheService.startDownload(fromUri, true)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(uri);
            showCacheStatus(state);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its getDescription text.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getDescription(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Each run flips currentTimeText between visible and invisible, and BlinkScheduler decides
     * when it runs. It does nothing before the time view has been looked up.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1586457486_db7e2b23e7_Episode.this.currentTimeText == null) {
                return;
            }
            if (statusBlinkVisible) {
                currentTimeText.setVisibility(View.VISIBLE);
            } else {
                currentTimeText.setVisibility(View.INVISIBLE);
            }
            statusBlinkVisible = !statusBlinkVisible;
        }
    };

    private BlinkScheduler blinker = new BlinkScheduler(blinkTask);
    /**
     * Toggled after each run of blinkTask. startBlink shows the view at once without resetting
     * this flag.
     */
    private boolean statusBlinkVisible;

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * The time view must already have been looked up, for example by setCurrentTime; otherwise the
     * blink does not start.
     */
    private void startBlink() {
        if (blinker == null || currentTimeText == null) {
            return;
        }
        blinker.start();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Returns an empty string, not null, when there is no playlist or no item. equals comparisons
     * then never throw and never match a non-empty URI from a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Shows exactly one of play and pause. It also points the button-area click at the opposite
     * action: pause while playing, play otherwise.
     */
    private void updateControlButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String uri) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(uri);
        }
        return state;
    }

    /**
     * updateMenuItems uses this for the cancel item. onPrepareOptionsMenu and the context menu use
     * isQueuedOrDownloading, which also counts QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download,
     * including NONE, PAUSED, STREAMING and ERROR. An unbound cache service allows none.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * isCurrentPlaying means the service holds this playlist and its current track is the one
     * shown. isCurrentTrack compares only the playlist's own current index. isPlaylistActive only
     * needs the same playlist.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. When already
     * bound, only the seek bar is refreshed; otherwise onServiceConnected refreshes it.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void pausePlayback() {
        // Same test as isCurrentPlaying. The cache status becomes PAUSED before the PAUSE intent
        // is sent.
        boolean playing = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
        if (playing) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void saveCachePosition(String uri, CacheItem.CacheState state) {
        if (uri != null && audioCacheService != null && playlist != null) {
            // -1 means no position, which is the case while the audio service is unbound; only the
            // status is stored then.
            int position = -1;
            if (audioService != null) {
                position = audioService.getCurrentPosition();
            }
            if (position != -1) {
                audioCacheService.setProgressWithStatus(uri, position, state);
            } else {
                audioCacheService.setStatus(uri, state);
            }
        }
    }

    private void updateMenuItems() {
        // Visibility is set only when it differs, and the menu is invalidated once at the end, and
        // only if something changed. For example, a finished download turns download off and
        // delete on: two changes and one invalidation.
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Whether the current item is a remote file not yet in the cache, as download and
            // cancel require.
            boolean deletable = item != null && item.isRemote() && !audioCacheService.isDownloaded(uri);

            if (downloadItem != null) {
                if (downloadItem.isVisible() != (deletable && isDownloadable(uri))) {
                    downloadItem.setVisible(deletable && isDownloadable(uri));
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible() != (deletable && isDownloading(uri))) {
                    cancelDownloadItem.setVisible(deletable && isDownloading(uri));
                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible() != (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()))) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            // Visible when the service holds this playlist, a track is shown, and the playlist's
            // current index differs from the shown track. The menu is invalidated only when the
            // visibility changes.
            boolean shouldBeVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (visible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateDownloadProgress(final int amountcomplete, final int filesize) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress == null) {
            return;
        }

        // The max is set before the progress, because ProgressBar clamps the progress to the max
        // it has at that moment.
        downloadProgress.setMax(filesize);
        downloadProgress.setProgress(amountcomplete);

        downloadProgress.setVisibility(amountcomplete < filesize ? View.VISIBLE : View.GONE);
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreDownloadProgress(String uri) {
        if (audioCacheService == null) {
            return;
        }
        // Reads the cache service's saved position for uri and shows it on the seek bar and in the
        // time text. A value of 0 or less leaves both as they are.
        int progress = audioCacheService.getProgress(uri);
        if (progress > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setupSeekBar() {
        // Always looks the seek bar up again, unlike getSeekBar. Without a bound audio service
        // nothing changes, not even the listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;

        // Live values are used only when the service is prepared and on the shown track: the bar
        // max becomes the duration and the progress becomes the position. Otherwise the cache's
        // saved position is shown, or 0.
        if (audioService.isPrepared() && playlistActive) {
            seekBar.setMax(audioService.getDuration());

            int startTime = audioService.getCurrentPosition();
            if (startTime > 0) {
                seekBar.setProgress(startTime);
                setCurrentTime(TimeFormatter.formatMillis(startTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            if (totalTime > 0) {
                setTotalTime(TimeFormatter.formatMillis(totalTime));
            } else {
                setTotalTime("0:00");
            }

            // Starts the one-second progressUpdater loop only while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on the shown track, but
                // the time text and the saved cache position always update. The next play then
                // starts from the dragged spot through getSeekPosition.
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        });

        // The play/pause swap comes last and depends on both the service playing and this track
        // being the active one.
        updateControlButtons(audioService.isPlaying() && playlistActive);
    }

    private void resetProgress() {
        // Resets the bar to 0 and the time to 0:00, and leaves the max and the total time as they
        // are.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Switches the screen to the item at trackNumber. With a null playlist, or an index that has
     * no item, it returns before trackIndex changes, so the previous track stays shown.
     */
    private void loadTrack(int trackNumber) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackNumber);
        if (audioItem == null) {
            return;
        }

        trackIndex = trackNumber;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        String subtitle = "";

        if (audioItem.date != null && audioItem.date.length() > 0) {
            String dateText = audioItem.date;

            Date parsedDate = DateParser.parse(dateText);

            Date now = new Date();

            // A parsed date becomes a relative span against now with minute resolution and
            // abbreviated units and month. Text that cannot be parsed is shown as it is.
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = dateText;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // trackIndex counts from 0, so index 0 in a list of 12 fills the x_of_y string with 1
            // and 12.
            String format = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(format);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows no_description, while an empty one is shown as empty.
            String text = description == null ? getString(R.string.no_description) : description;
            descriptionText.setText(text);
        }

        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);

        View artistSeparatorView = findViewById(R.id.artist_line);

        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (subtitle.length() > 0) {

            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }

            if (artistSeparatorView != null) {
                artistSeparatorView.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(subtitle);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {

            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }

            if (artistSeparatorView != null) {
                artistSeparatorView.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Refresh order: first the cache status, then the download bar, which is hidden unless the
        // item is DOWNLOADING, then the saved position.
        refreshCacheStatus(audioItem.uri);

        if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreDownloadProgress(audioItem.uri);

        // duration is in the unit that formatSeconds takes and is multiplied by 1000 for the bar.
        // For example, 90 gives a max of 90000, the same scale as the positions that formatMillis
        // formats.
        if (audioItem.duration > 0) {
            String text = TimeFormatter.formatSeconds(audioItem.duration);
            setTotalTime(text);

            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Menus and player state follow. syncWithService returns at once while the audio service
        // is unbound.
        updateGoToTrackItem();

        updateMenuItems();

        syncWithService();

        String activityTitleForAnalytics = getActivityTitleForAnalytics();

        String playerTypeString = ThemeHelper.getLabel(this, themeResId);

        String value = "Podcast (" + playerTypeString + ")";
    }

    /**
     * Refreshes the bar from the service every second while it plays. A paused service gets one
     * more update, but the loop is posted again only while playing, so setupSeekBar must start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            if (audioService.isPlaying() || audioService.isPaused()) {
                // Position updates apply only when the service is on the shown track, but the loop
                // keeps running for whatever track is playing.
                boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                if (playing) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Maps a playback state to the controls. While Paused, the elapsed time blinks; while Playing,
     * Stopped or Preparing, the blink stops. The buffering message appears only for remote items
     * that are not yet downloaded.
     */
    private void setStatusBlinkState(AudioService.PlaybackState playbackState) {
        updateControlButtons(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // Stopped clears the seek bar to 0:00 before the status is resolved. The fallback is
            // STOPPED, which showCacheStatus shows as an empty line.
            resetProgress();

            stopBlink();

            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            // In Preparing with no playlist, it returns after the blink is stopped.
            if (playlist == null) {
                return;
            }

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null && currentItem.isRemote() &&
                    (audioCacheService == null ||
                            !audioCacheService.isDownloaded(currentItem.uri))) {
                String statusMessage = getString(R.string.buffering);
                setStatusMessage(statusMessage);
            }
        }
    }

    /**
     * Reads the state from the service instead of waiting for a broadcast and applies the same
     * mapping as setStatusBlinkState. The buttons follow isPlaying alone, without checking that
     * the service is on this track.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updateControlButtons(audioService.isPlaying());

        AudioService.PlaybackState playbackState = audioService.getState();

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlink();
            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();
            CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();

            stopBlink();

            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            showCacheStatus(state);
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            if (playlist == null) {
                return;
            }

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null && currentItem.isRemote() &&
                    (audioCacheService == null ||
                            !audioCacheService.isDownloaded(currentItem.uri))) {
                String statusMessage = getString(R.string.buffering);
                setStatusMessage(statusMessage);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast_1586457486_db7e2b23e7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
