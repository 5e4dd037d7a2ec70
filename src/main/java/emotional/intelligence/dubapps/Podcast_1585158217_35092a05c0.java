/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist comes from one of two sources.
 * Either it is built directly from four parallel resource arrays, or the PlaylistManager service
 * loads or expands it and reports back through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, so the two must stay balanced.
 * CacheSyncTask reconciles cache entries with the network state and the track now playing.
 * Context-menu group ids carry each row action, and track details are fetched asynchronously
 * behind a progress dialog.
 */
package emotional.intelligence.dubapps;

import android.Manifest;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself to PlaylistAdapter three times in refreshTrackList, so row clicks
 * arrive in onTrackClicked and context menus in populateTrackMenu.
 */
public class Podcast_1585158217_35092a05c0 extends AndromoActivity implements View.OnClickListener, TrackListCallbacks.TrackClickListener, TrackListCallbacks.TrackMenuListener, PlaylistAdapter.AdapterRowListener, PlaylistAdapter.AdapterDataListener {
    private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";
    /**
     * String resource id that serves both as the toolbar title in onCreate and as the title
     * reported by getActivityTitleForAnalytics.
     */
    private static final int ANALYTICS_ACTIVITY_TITLE = R.string.Podcast_1585158217_35092a05c0_activity_title;
    /**
     * Ids for the managed dialogs: onCreateDialog builds them and onPrepareDialog fills them.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch, and
     * DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onActivityResult matches this code when the user returns from the system write-settings
     * screen opened by requestWriteSettingsPermission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Static and initialised to false; populateTrackMenu adds the download entries (groups 11 and
     * 12) only when it is true.
     */
    private static boolean downloadEnabled;
    /**
     * File name sent with every LOAD, SAVE and EXPAND request to the PlaylistManager, so all three
     * requests work on the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast_1585158217_35092a05c0_playlist.json";
    /**
     * One checker shared by all instances of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Asset sub-folder set on every playlist this class builds. onPrepareDialog prefixes it to an
     * asset track's uri before opening the file descriptor.
     */
    private static final String AUDIO_FOLDER = "Podcast_1585158217_35092a05c0/podcast_playlist_3";

    private Playlist playlist;

    /**
     * Resolves the shuffle mode in order: the activity's playlist, then the bound service's mode,
     * then SEQUENTIAL. While a playlist exists, the service's mode is never consulted; in onCreate
     * both are still null, so it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    /**
     * Cleared when the cache service disconnects; it is not assigned anywhere in this class.
     */
    private AudioCacheController cacheStatus;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on the preferences screen
     * takes effect when the user returns.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * -1 means the theme index has not been looked up yet; onCreate fills it once from
     * ThemeHelper, and the share actions use it to pick the fallback label.
     */
    int themeColor = -1;
    /**
     * Updated only by onToolbarSwatchReady, and only when a real swatch colour (not -1) arrives.
     */
    private int toolbarColor;
    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat button replace the message
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int defaultTrackMarker = -536870913;
    private int defaultIndexMarker = -536870913;

    /**
     * Set true only in onServiceConnected. audioServiceStarted is set as soon as bindService is
     * called, which stops onStart from binding twice while the connection is pending. onStop
     * unbinds if either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Service instance taken from the binder. It stays null until the connection completes and is
     * set back to null in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local (in-process) broadcast manager used to register and unregister the four receivers in
     * onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the playlist is produced by the PlaylistManager rather than built from resources;
     * it decides whether onStop saves and onRestart reloads, and it is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra (-1 for none). Whichever runs
     * first consumes it: onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests that track 0 be played once the service and playlist are both ready. onCreate
     * clears it and only the playback helpers read it.
     */
    private boolean autoPlayPending;

    /**
     * Same bound/started pairing as the audio service flags, used for the cache service
     * connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Most recent reconciliation pass. A new pass replaces the reference each time one is started,
     * and onStop cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These three flags, together with shareEnabled, gate context-menu groups 1 to 4 in
     * onContextItemSelected. All start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share action and forces it into the toolbar;
     * otherwise the item is removed.
     */
    private boolean showShareAction = false;
    /**
     * Pending sound-setting action: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * row position. -1 in either means nothing is pending; every permission path clears both once
     * it finishes or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Non-null only while the menu keeps a refresh item; the spinner is attached to it as an
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * attach it later. It is also carried through saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Flipped on each blinker tick; the view's visibility is set from the old value before the
     * flip.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler created with the activity and used to post dialog changes from the track-info task
     * callbacks back to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * These views are looked up lazily where they are used and dropped in onStop, so they are
     * found again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status or error text shown in the title view; kept in saved state and re-applied in
     * onCreate.
     */
    private String statusText;

    /**
     * Receives the audio service binding. It reconciles the activity's playlist with whatever the
     * service already holds, then starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the result is null-checked
            // below before use.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            audioServiceBound = true;
            // Decision table: if the service holds a non-empty playlist that isSameAs ours, the
            // activity adopts the service's instance so the list reflects live playback state. If
            // the service holds nothing or an empty list, ours is handed over. If it holds a
            // different non-empty playlist, the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Every call and intent in this class sends the same player type and
                        // enables the cache, so the service behaves the same whichever path
                        // reaches it first.
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // A fresh sync now that the service is known, so the cache statuses of the current
                // track (playing, streaming, paused) can be refreshed.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the intent wins over the generic pending flag. Both are
                // cleared after use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, so "go to current track" reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service binding. It points the service at the shared cache file, hands
     * the service to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheServiceBound = true;
            // The service is switched to the shared file, then the per-podcast file is merged into
            // it and deleted; onStart repeats the same pair when the service is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast_1585158217_35092a05c0_cache.dat");
            // Cache use is switched on only when the service is playing this very playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            // Gives the adapter a controller so rows can show each episode's download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the adapter loses its controller, so rows stop showing
            // cache state rather than query a service that is gone.
            cacheServiceBound = false;
            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController((AudioCacheController) null);
            }
        }
    };

    // Toggles the visibility of the current time view on each tick
    private BlinkScheduler titleBlinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Alternates the current-time view between visible and invisible. A tick with the flag
            // false hides the view, and the next tick shows it.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reschedules itself every
     * 1000 ms while audio is playing. Once playback stops it does not repost, so it must be posted
     * again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar is still set to -1 and the
                    // label reads "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        // Lazy lookup, because onStop does not clear this view but it may not have
                        // been found yet.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's handler;
                        // with a 1000 ms delay the label advances about once a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
	 * Activity event handlers & related methods
	 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the list view, restores dialog and refresh state from the bundle, then picks the
        // playlist source. If the manager is busy it waits for its broadcast; if the playlist is
        // expandable it asks the manager to load; otherwise it builds the playlist from resources
        // and shows it at once.
        super.onCreate(savedInstanceState);

        // Created before any receiver is registered, because onStart uses it for all four
        // registrations.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(ANALYTICS_ACTIVITY_TITLE);

        // A fixed size lets the RecyclerView skip re-measuring itself when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once; the -1 sentinel marks "not yet resolved".
        if (themeColor == -1) {
            themeColor = ThemeHelper.getIndex(this, getClass().getName());
        }
        boolean needTrackInfo = false;
        // Restores the track-info dialog state. A non-null pending item means a fetch was still
        // running when state was saved, so needTrackInfo makes the later load request use a zero
        // age limit.
        if (savedInstanceState != null) {
            // Bundle keys must match onSaveInstanceState exactly, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored text is pushed straight to the title view, so an earlier error message
            // survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restores the spinner and refresh-action flags; onCreateOptionsMenu reads them when
            // the menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only the helpers that consume it read it afterwards.
        autoPlayPending = false;

        // When the manager is already loading, no second request is sent; its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will supply the playlist.
        if (Podcast_1585158217_35092a05c0_PlaylistManager.isLoading(this)) {
            // On a fresh start the flags are computed from the resource arrays; after a restore
            // they already came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585158217_35092a05c0_track_types, R.array.Podcast_1585158217_35092a05c0_track_files);
            }

            // Shows the spinner when the busy manager is expanding rather than just loading.
            if (Podcast_1585158217_35092a05c0_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // The manager is idle, so the source is decided here from the track type and file
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1585158217_35092a05c0_track_types, R.array.Podcast_1585158217_35092a05c0_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Age limit for the saved playlist: 86400000 ms = 24 × 60 × 60 × 1000, one day.
                long maxPlaylistAge = 86400000;

                // When the track-info dialog is showing or was mid-fetch, the limit drops to 0 ms.
                if (showingTrackInfo || needTrackInfo) {
                    maxPlaylistAge = 0;
                }

                // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
                // PlaylistManagerReceiver handles either.
                startPlaylistLoad(maxPlaylistAge);
            } else {
                // Non-expandable case: the playlist is built in place from four parallel arrays
                // (files, titles, descriptions, types) inside AUDIO_FOLDER, and no broadcast is
                // involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = AUDIO_FOLDER;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Podcast_1585158217_35092a05c0_track_files,
                        R.array.Podcast_1585158217_35092a05c0_track_titles,
                        R.array.Podcast_1585158217_35092a05c0_track_descriptions,
                        R.array.Podcast_1585158217_35092a05c0_track_types);
                tracksBuilder.triggerType = Playlist.TriggerType.MANUAL;
                // At this point playlist and audioService are both null, so getShuffleMode returns
                // SEQUENTIAL.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Class name of the episode detail activity, stored on the playlist;
                // onTrackClicked and "go to current track" open the same class.
                tracksBuilder.detailActivityClassName = "emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0_Episode";
                playlist = tracksBuilder.build();

                // Called directly because no manager broadcast will arrive for a resource-built
                // playlist.
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad is loaded into the layout's ad container; onDelayedAdLoad reloads into the
        // same container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Records the display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Asks the PlaylistManager service to load the stored playlist file, subject to the age limit;
     * the result comes back as a local broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.LOAD", null, this, Podcast_1585158217_35092a05c0_PlaylistManager.class);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        // Binds the audio service, then starts and binds the cache service, then registers the
        // receivers that onStop later removes.
        super.onStart();

        // Re-read each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerMode(this);

        Intent intent;

        if (!audioServiceBound) {
            // The started flag blocks a second bindService call while the first connection is
            // still pending.
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                intent = new Intent("emotional.intelligence.dubapps.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
                // Bound but not started here, so BIND_AUTO_CREATE creates the service for as long
                // as this binding lasts.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            if (!cacheServiceStarted) {
                cacheServiceStarted = true;
                intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            // Already bound across a stop/start, so the shared cache file is selected and merged
            // again, as on first connect.
            if (audioCacheService != null) {
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast_1585158217_35092a05c0_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each start/stop pair registers exactly once.
        if (audioCacheReceiver == null) {
            // Cache broadcasts: completed downloads, status changes, already-cached notices,
            // deletions, cache-file loads, cancellations and errors.
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; a broadcast whose categories this filter
            // lacks will not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service; AudioServiceReceiver drops all of them
            // unless this playlist is the active one.
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("emotional.intelligence.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, registered for both its success and error actions.
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("emotional.intelligence.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Replies from the PlaylistManager for load, failed load, save, expand and error.
            IntentFilter filter = new IntentFilter("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent so the cache service can start playback
     * after a download finishes. The caller supplies a fresh request code so that PendingIntents
     * for different rows stay distinct.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService: track index, player type, playlist id when a
     * playlist exists, the manager's action prefix, a title only when non-empty, and a
     * PendingIntent that reloads this playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1585158217_35092a05c0_PlaylistManager.getActionPrefix());
        // Null and empty titles are both omitted, so the service never receives a blank title
        // extra.
        if (title != null) {
            if (!title.isEmpty()) {
                intent.putExtra("emotional.intelligence.dubapps.extra.TITLE", title);
            }
        }

        // Lets the service reload this podcast's playlist file itself through the manager.
        Intent loadIntent = Podcast_1585158217_35092a05c0_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);

        // Each call takes a new request code from RequestCodeSource, so load intents built for
        // different plays are not merged into one PendingIntent.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodeSource.next(), loadIntent, 0);
        intent.putExtra("emotional.intelligence.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Persists the list position and playback index while the activity is still visible.
        super.onPause();

        saveScrollPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again.
        retainingConfig = false;
    }

    @Override
    public void onStop() {
        // Tears down in a fixed order: save the playlist, stop the sync, unbind audio, detach the
        // adapter's cache controller, ask the cache to save and unbind it, unregister receivers,
        // drop cached views and hide the spinner.
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is busy loading or expanding.
            if (!Podcast_1585158217_35092a05c0_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // cancel(true) interrupts the task, and its loop checks isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Checks both flags, so a bind still awaiting its connection is also undone.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops the cache controller before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController((AudioCacheController) null);
        }

        // Called while the reference is still held, before it is nulled below; it receives null if
        // the service never connected.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stale spinner request is not restored on the
        // next menu build.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any in-flight metadata fetch so its callbacks do not reach a destroyed activity,
        // then releases the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fields that onCreate restores under the same keys. The scroll offset is
        // written only while the info dialog is visible; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // Present only when a fetch was running; onCreate treats its presence as a request to
        // refetch.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ignores -1, so an earlier swatch colour is kept when no new one is available.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int color) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    /**
     * Records that a configuration instance is being retained before handing back the base class's
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These overrides supply the base activity's settings: analytics title and type, no custom
     * window colour, parent class names from a resource array, not a detail screen, reachability
     * via the shared checker, and toolbar enabled.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(ANALYTICS_ACTIVITY_TITLE);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lets the base class run its delayed ad logic, then loads the content ad into the same
     * container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist before starting the
     * SAVE request; the manager answers with PLAYLIST_SAVED, which is ignored here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.SAVE", null, this, Podcast_1585158217_35092a05c0_PlaylistManager.class);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast_1585158217_35092a05c0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Inflates the list menu, then trims it. Share stays only if showShareAction is set; refresh
     * stays only if needRefreshAction is set, and a spinner requested earlier is attached now that
     * the item exists. The final true is passed on to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Forced into the toolbar with a black share icon.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Completes a deferred showRefreshSpinner call made before this item existed.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Goes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * For expandable playlists only, reads the manager's last status. EXPANDED triggers a fresh
     * expansion, SAVED reloads the file with a one-day age limit, and any other status leaves
     * things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast_1585158217_35092a05c0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service is playing this playlist and the
     * playlist has a current index (not -1).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                item.setVisible(activePlaylist && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled below fall through to the base class.
        boolean consumed = false;
        Intent intent;

        switch (item.getItemId()) {

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            }

            // Opens the episode screen at the playing track. The playlist is published first so
            // the detail activity reads the same instance; otherwise a toast reports that nothing
            // is current.
            case R.id.goto_current_track: {
                boolean foundIt = false;
                if (playlist != null) {
                    if (audioService != null) {
                        boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        int currentTrack = playlist.getCurrentIndex();
                        if (activePlaylist) {
                            if (currentTrack != -1) {
                                foundIt = true;

                                intent = new Intent(this, Podcast_1585158217_35092a05c0_Episode.class);
                                // CLEAR_TOP reuses an episode screen already in the back stack
                                // instead of stacking another copy.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("TRACK_INDEX", currentTrack);
                                Podcast_1585158217_35092a05c0_PlaylistManager.setCurrentPlaylist(playlist);
                                startActivity(intent);
                            }
                        }
                    }
                }
                if (!foundIt) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            }

            // Builds share text. With an active service it uses "listening to <now-playing text>",
            // skipped when that text equals the no_track placeholder, and appends the current
            // item's uri after a space. Otherwise it describes the playlist's current item, and if
            // both yield nothing it falls back to the theme label.
            case R.id.share: {
                String shareTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0) {
                            // Comparing with the localized no_track string keeps the placeholder
                            // from being shared as if it were a title.
                            String noTrackText = getString(R.string.no_track);
                            if (noTrackText != null) {
                                if (!trackTitle.equals(noTrackText)) {
                                    shareTitle = getString(R.string.listening_to, trackTitle);
                                }
                            }
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        // The uri is appended even when no title was found, giving just the uri.
                        shareTitle += currentTrack.uri;
                    }
                } else if (playlist != null) {
                    // When the service is inactive, the share text comes from the playlist's own
                    // cursor, and only if it points at a track.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        shareTitle = describeTrack(trackItem);
                    }
                }
                // An empty result falls back to "listening to" plus the label looked up through
                // ThemeHelper with themeColor.
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ThemeHelper.getLabel(this, themeColor));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
                consumed = true;
                break;
            }

            // The three repeat items each apply their mode silently (null text) and count as
            // consumed only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }

            // The shuffle items change only the playlist's field and leave consumed false.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) playlist.shuffleMode = shuffleMode;
                break;
            }

            // Sent as a startService command carrying the service's own stop action; consumed even
            // when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so the refreshed list can scroll back to it.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

	/*
	 * End Activity event handlers & related methods
	 */

    @Override
    public final void populateTrackMenu(ContextMenu menu, int position) {
        // Builds a row's context menu. Each entry's group id names the action and its item id is
        // the row position, which onContextItemSelected reads back. Remote episodes not yet
        // downloaded get download, cancel, stream and transport entries; local or downloaded ones
        // get play, transport and delete. Without the cache service only share and info are
        // offered.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every cache-dependent entry needs the bound service; track info (group 6) does not.
            if (audioCacheService != null) {
                // This branch is for remote, non-local episodes with no finished download.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    // Download, Download & Play, Cancel and Stream as possible
                    if (downloadEnabled) {
                        // Downloadable unless the episode is queued, downloading, downloaded or
                        // playing. A NONE state qualifies, and so does STREAMING, though STREAMING
                        // suppresses "download and play".
                        boolean isDownloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                            isDownloadable = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel
                    boolean canCancel = audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    // Cancel appears only while a download is in progress.
                    if (canCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming
                    boolean isStreamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
                        // Streamable unless it is already streaming, downloading, downloaded or
                        // playing; a QUEUED episode can still be streamed.
                        isStreamable = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (isStreamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Active means the service holds this playlist and this row is its current
                    // track.
                    boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isActive = isPlaying && playlist.isCurrent(position);
                    if (isActive && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs an active row that is playing or paused. Rewind is added only
                    // when the service position is past 0.
                    if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Allow rewind (to resume from pause, etc.)
                        int progress = audioCacheService.getProgress(audioItem.uri);
                        // For rows not being played, rewind depends on the progress the cache
                        // service stored for that uri.
                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or downloaded episodes. Here the playback state comes from
                    // playlist.state rather than from the service.
                    boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isActive = isPlaying && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is active and actually playing, so paused or
                    // stopped rows can be restarted.
                    if (!isActive || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isActive) {
                        // Pause also covers Preparing, so a track that is still loading can be
                        // held.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Allow rewind (to resume from pause, etc.)
                        int progress = audioCacheService.getProgress(audioItem.uri);
                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if (audioItem != null) {
                        // Delete appears only when a downloaded file exists for this uri.
                        boolean isFileCached = audioCacheService.isDownloaded(audioItem.uri);
                        if (isFileCached) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Share is group 4 and track info group 6; both are added for any valid position.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.track_info_dialog_title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that populateTrackMenu stored; -1 means the entry did
        // not come from that menu.
        int index = item.getItemId(); // Indexed from 0
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 is handled before the switch: the item is remembered and the progress dialog
        // shown, and that dialog's preparation starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
            // settings-write access the code goes on to the storage-permission step; without it
            // the user is first sent to grant that access. The group number is reused as the
            // request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the describeTrack text for this row, falling back to the theme label when it
            // is empty; missing items and missing playlists each get their own error toast.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareTitle = describeTrack(audioItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, ThemeHelper.getLabel(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play. Only remote, non-live items qualify. The play command is wrapped
            // in a PendingIntent for the cache service to fire once the file is ready, sent
            // directly when the service is bound or through a DOWNLOAD intent with autoplay extras
            // when it is not.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct from those made
                        // for other rows.
                        int requestCode = RequestCodeSource.next();
                        PendingIntent playPendingIntent = buildServicePendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same remote, non-live rule; the unbound path sends AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("emotional.intelligence.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel needs the bound service; with no service no intent is sent.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Stream and play share playTrackAt, which chooses the cached file or the stream.
            case 14:
                // Fall through
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on this playlist's current track in the service; other rows
            // are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    // The player type and cache flag are set again before each command, as
                    // elsewhere in this class.
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            // Rewind seeks the active track to 0 and resets the cache service's stored progress
            // for the row to 0, so a later play starts from the beginning. The list is then
            // redrawn. The whole case is skipped when the audio service is not bound.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isActive = isPlaying && playlist.isCurrent(index);
                        if (isActive) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        if (isActive || audioCacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the downloaded file, directly through the bound service or through a DELETE
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("emotional.intelligence.dubapps.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("emotional.intelligence.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the item as handled, even when a guard stopped the
        // action.
        return true;
    }

    /**
     * Plays a row. The playlist cursor is moved first; then, if the adapter has the item and the
     * service is bound, the service gets the playlist and a PLAY command with the index and any
     * stored resume point. Without a bound service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so with no adapter yet nothing is played.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // Progress 0 is also sent, which seeks to the start; only negative values are left
                // out.
                if (progress >= 0) {
                    serviceIntent.putExtra("emotional.intelligence.dubapps.extra.SEEK_TO", progress);
                }
            }
            startService(serviceIntent);
            // Forces a fresh title-view lookup the next time the status text is set.
            trackTitleView = null;

            // Binds again if needed, so a play issued before the connection completes still
            // produces a connection.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds share text in the form "title (album, artist, date) uri", wrapped in the listening_to
     * string. For example, title "Ep 3", no album, artist "Host", no date gives "Ep 3 (Host) "
     * followed by the uri. With no title the uri alone is used, and with neither the text is
     * empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = audioItem.title;
                // The parentheses appear only when at least one of album, artist or date is
                // non-empty; album comes first, then artist, then date.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and is formatted as an
                            // abbreviated date.
                            Date parsedDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date parsedDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date parsedDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            } else {
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        title = audioItem.uri;
                    }
                }
            }
        }

        // Every result passes through the listening_to format, including an empty title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles the transport buttons. Play, pause and stop send commands to the service; prev and
     * next either move the local cursor or ask the service, depending on whether this playlist is
     * active; the two indicators toggle shuffle and step through the repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("emotional.intelligence.dubapps.extra.TRACK_INDEX", index);
                    intent.putExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 2);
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
                // When this playlist is not the one playing, prev and next only move the local
                // cursor and redraw the list. Otherwise the service moves, and the non-null
                // audioService is guaranteed by isCurrentPlaylistActive.
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isCurrentPlaylistActive()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                    if (playlist != null) playlist.shuffleMode = shuffleMode;
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the playlist's repeat mode on: off, one track, all tracks.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // With a null playlist the mode is treated as OFF, so one tap turns on
                // single-track repeat.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a shared preferences file. The toast appears only for non-empty text, so menu
     * calls with null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("emotional.intelligence.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (repeatText != null) {
            if (repeatText.length() > 0) {
                if (repeatText != null) {
                    if (repeatText.length() > 0) {
                        if (toast == null) {
                            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                            toast.setText(repeatText);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the episode detail screen for the tapped row, behind an ad through AdHelper.
     */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1585158217_35092a05c0_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Publishes the playlist before launching, so the detail screen reads the same instance.
        Podcast_1585158217_35092a05c0_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.launchWithAd(this, new AdLaunchAction(this, intent));
    }

    /**
     * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as yes.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. External
     * storage must be mounted; live streams are refused, and so are ringtones on devices without
     * telephony. Each refusal becomes a long toast.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            String message = null;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                    } else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        // Only the ringtone type needs telephony; notifications and alarms are
                        // allowed without it.
                        message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // The item, the playlist folder and the RingtoneManager type are passed to
                        // the service; its result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                message = getString(R.string.error_no_playlist);
            }
            if (message != null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android M this is always true; from M on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three constants.
     */
    private String soundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    /*
     * Permission handling
     */

    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only or missing storage both fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On return from the write-settings screen, if access is now granted and an action is pending,
     * continues with the storage-permission step; if not granted, drops the pending action. Every
     * result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1) {
                        if (pendingItemPosition != -1) {
                            handleRingtonePermission(permissionRequestCode, pendingItemPosition);
                        }
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the context-menu groups and map to ringtone, notification and
     * alarm. An empty grantResults array, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, including ones passed on to the base
        // class.
        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Stores the pending action, then makes sure storage write permission is granted. If a
     * rationale is required, an OK/Cancel dialog comes first. If permission is already held, the
     * sound is set at once and the pending pair cleared.
     */
    private void handleRingtonePermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before without choosing "don't ask again", so an
            // explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored field rather than the parameter; they
                                        // hold the same value unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast_1585158217_35092a05c0.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, clickListener, cancelListener);
            } else {
                // Without a rationale the request goes straight out; the answer arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here because no permission callback follows on this path.
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Stores the pending action and explains why settings access is needed. OK opens the system
     * screen for this package, and Cancel or dismissing the dialog drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system "modify system settings" screen for this app;
                                // onActivityResult continues once the user returns.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:emotional.intelligence.dubapps"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	/*
	 * Refresh functions
	 */

    private void showRefreshSpinner() {
        // Attaches the spinner layout to the refresh item if it exists; otherwise sets
        // startProgressWhenReady so onCreateOptionsMenu attaches it later.
        boolean delayedShow = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_spinner);
            delayedShow = false;
        }
        startProgressWhenReady = delayedShow;
    }

    /**
     * Removes the spinner and cancels any deferred request for one.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

	/*
	 * Dialog-related methods
	 */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG_TRACK_INFO fills the inflated view from the trackInfo fields, showing each
        // optional section only when its text is non-empty. DIALOG_GETTING_TRACK_INFO starts the
        // metadata fetch for pendingAudioItem, so each showing of the progress dialog launches a
        // new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title falls back to the track_has_no_title string.
                            String titleText = null;
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    titleText = trackInfoTitle;
                                }
                            }
                            if (titleText == null) {
                                titleText = getString(R.string.track_has_no_title);
                            }
                            textView.setText(titleText);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section has a heading, a divider and a text view, shown together or
                        // hidden with GONE so no blank rows remain.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the view has been laid
                                // out. trackInfoScrollY comes from saved state, or is 0 after a
                                // new fetch.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    // Live streams fetch stream metadata, but only when the uri differs from
                    // lastBadHtml, the last uri whose fetch failed. A repeat of a failing uri is
                    // shown at once with empty metadata.
                    if (audioItem.streamType.isLive()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            MetadataCallbacks callbacks = new MetadataCallbacks() {

                                @Override
                                public void onFetchComplete(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                // Cancellation and error clear the task and item, then post the
                                // dialog removal to the UI handler.
                                @Override
                                public void onCancelled() {
                                    trackInfoTask = null;
                                    pendingAudioItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(Exception exception) {
                                    trackInfoTask = null;
                                    pendingAudioItem = null;
                                    // Remembers the failing uri, so the next request for the same
                                    // stream skips the network fetch.
                                    lastBadHtml = audioItem.uri;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callbacks);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            // StreamMetadata.empty() makes showTrackInfo use only the item's own
                            // title and description.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        MetadataCallbacks callbacks = new MetadataCallbacks() {

                            @Override
                            public void onFetchComplete(StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception exception) {
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Non-live items: bundled assets are read through a file descriptor by
                        // AssetInfoTask, and everything else goes to HtmlInfoTask with the uri.
                        // Errors here do not set lastBadHtml.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            trackInfoTask = task;
                            try {
                                // The playlist folder is prefixed unless null or empty; for
                                // example uri "ep1.mp3" in AUDIO_FOLDER opens AUDIO_FOLDER +
                                // "/ep1.mp3" from the assets.
                                String relativeFilePath = audioItem.uri;
                                if (playlist.folder != null) {
                                    if (!"".equals(playlist.folder)) {
                                        relativeFilePath = playlist.folder + "/" + relativeFilePath;
                                    }
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relativeFilePath);
                                task.execute(afd);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed straight away.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. The track-info alert inflates the view that onPrepareDialog
     * fills, and either dismissing it with OK or cancelling it clears showingTrackInfo. The
     * progress dialog cancels the running fetch when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState both read views
                // inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a task exists. It cancels the task and uses
                        // removeDialog, so the next showing builds and prepares a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Receives fetched metadata, possibly from a task callback. The task fields are cleared at
     * once; the rest is posted to the UI thread, where the progress dialog is replaced by the info
     * dialog filled from the item and metadata.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newTitle = null;
                    String newShoutcast = "";
                    // Metadata is compared by identity with the empty singleton, so only a real
                    // result adds the statistics block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            // Joins the names with a blank line; for example item title "Live" and
                            // stream title "Song" give "Live", newline, newline, "Song", using the
                            // platform line separator.
                            newTitle = audioItem.title + newline + newline + metadata.getTitle();
                        } else {
                            newTitle = audioItem.title;
                        }
                        // Any non-zero status counts as online.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines: status, then current and unique listeners, peak, maximum and
                        // bitrate, each from its format string.
                        newShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate)
                                ;
                    } else {
                        newTitle = audioItem.title;
                    }
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // The dialog opens at the top for each new fetch.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from the last failing one. lastBadHtml is
     * volatile, so a value written on any thread is visible to the others.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }

        return result;
    }

    private static String getAnalyticsEventName() {
        // Gives "podcast_event" from the type "Podcast".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

	/*
	 * End Dialog-related methods
	 */

    // (Re-)populate the playlist based on configuration parameters
    private void expandPlaylist() {
        // Builds an empty template playlist with this podcast's folder, trigger, shuffle, repeat
        // and detail class, publishes it through the manager, then sends EXPAND with the four
        // resource array ids. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner
        // stays until then.
        Intent intent = new Intent("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1585158217_35092a05c0_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = AUDIO_FOLDER;
        builder.triggerType = Playlist.TriggerType.MANUAL;
        // The current shuffle mode is carried into the template, so a refresh keeps the user's
        // choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0_Episode";
        // Published before startService, so the manager finds the template when it handles EXPAND.
        Podcast_1585158217_35092a05c0_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1585158217_35092a05c0_track_files);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1585158217_35092a05c0_track_titles);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1585158217_35092a05c0_track_descriptions);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1585158217_35092a05c0_track_types);
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Asks the manager to save the expanded playlist under PLAYLIST_FILE_NAME.
        intent.putExtra("emotional.intelligence.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Puts the current playlist on screen, restores the scroll position, then consumes any pending
     * auto-play once the service is bound.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
        } else {
            // The first call creates the adapter, passing the activity as all three listeners plus
            // the row layout. Later calls only swap the playlist and, when bound, the cache
            // controller.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1585158217_35092a05c0));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheController(audioCacheService);
                    }
                }
            }
            // Runs after the adapter has its data, so the stored position refers to real rows.
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                // Auto-play starts only if the service is stopped, or paused on another playlist;
                // a pause on this playlist is never overridden. For example, AutoPlayTrack 3 while
                // paused here plays nothing, and the request is still cleared.
                if (autoPlayTrack >= 0) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean activePlaylist = playlist.isSameAs(svcPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    // Cleared whether or not it played, so it runs at most once.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean activePlaylist = playlist.isSameAs(svcPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    // With no auto-play request, returns before clearing autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex; when no row is fully visible (-1), 0 is
     * stored. The playlist's state name and current index are stored too. These are the activity's
     * own private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored listIndex, or to row 0 when none has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Handles playback broadcasts, ignoring all of them unless the service is playing this
     * playlist. State changes redraw the list, position changes update the seek bar and time
     * label, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            } else if ("emotional.intelligence.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("emotional.intelligence.dubapps.extra.STATE");
                intent.getIntExtra("emotional.intelligence.dubapps.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("emotional.intelligence.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing, which moves the bar and label to
                    // the start.
                    int position = intent.getIntExtra("emotional.intelligence.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("emotional.intelligence.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("emotional.intelligence.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("emotional.intelligence.dubapps.broadcast.ERROR".equals(action)) {
                // Only non-null messages are shown; the text is also saved for rotation.
                String errorMessage = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, finding that view on
     * first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Matches both SetRingtoneService results and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("emotional.intelligence.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("emotional.intelligence.dubapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each episode's cache entry with the network and playback
     * state. It returns a Boolean saying whether anything changed, and onPostExecute redraws the
     * list when it did. Each time another pass is started the field is replaced; onStop cancels
     * the current one.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Becomes true after any change to a cache entry's status or retained flag.
            boolean sizeChanged = false;
            // The services as bound when the pass starts; onStop and onDestroy clear the fields.
            final AudioCacheService audioCacheService = Podcast_1585158217_35092a05c0.this.audioCacheService;
            final AudioService audioService = Podcast_1585158217_35092a05c0.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // autoCache is true when NetworkChecker reports a mobile connection; it controls
                // whether queued entries start downloading.
                boolean onWiFi = NetworkChecker.isWifiConnected();
                boolean autoCache = NetworkChecker.isMobileConnected();
                if (audioService != null) {
                    boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // With another playlist active the current item is AudioItem.none(), so
                    // isCurrent is false for every row.
                    AudioItem currentAudioItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.none();

                    int trackCount = playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) stops it
                    // between episodes.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem item = audioCacheService.getCacheItem(fromUri);
                                // Retention rules. A retained entry stays retained only while on
                                // Wi-Fi with its file present. An unretained DOWNLOADED entry
                                // becomes retained under the same test or drops to NONE otherwise;
                                // for example, a DOWNLOADED entry on mobile data becomes NONE.
                                if (item.retained) {
                                    if (!(onWiFi && cachedFileExists(item.fileName))) {
                                        audioCacheService.setRetained(fromUri, false);
                                        sizeChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && cachedFileExists(item.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    sizeChanged = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued remote, non-live items start downloading when autoCache
                                // is set. Entries still marked PLAYING or STREAMING that are no
                                // longer the current track are set to STOPPED.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    sizeChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (activePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    sizeChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    sizeChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retention rules run, and nothing about
                    // playback state is touched.
                    int trackCount = playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    // continue skips entries that need no change, so sizeChanged
                                    // is set only when something was rewritten.
                                    if (onWiFi && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetained(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWiFi && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                sizeChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return sizeChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            // The result is always a Boolean from doInBackground.
            Boolean sizeChanged = (Boolean) object;
            // A pass cancelled during onStop leaves the adapter alone.
            if (!isCancelled()) {
                if (sizeChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes redraw the list, a deletion toasts when the uri
     * belongs to this playlist, a reload of either cache file starts a new sync and redraw, and
     * errors with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("emotional.intelligence.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("emotional.intelligence.dubapps.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null) {
                            // Only deletions of episodes in this playlist are reported; indexOfUri
                            // returns -1 for others.
                            if (playlist.indexOfUri(fromUri) != -1) {
                                Toast.makeText(Podcast_1585158217_35092a05c0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("emotional.intelligence.dubapps.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this podcast's file trigger a resync; loads
                    // of other podcasts' files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1585158217_35092a05c0_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("emotional.intelligence.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("emotional.intelligence.dubapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    if (message.length() > 0) {
                        Toast.makeText(Podcast_1585158217_35092a05c0.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Hands the reloaded playlist to the audio service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. If the service already holds a playlist,
        // Playlist.prepare() runs first, and a same-identity playlist gets the service's current
        // track carried over. A playlist that differs in identity is not handed over. When the
        // service holds nothing, the new playlist is given to it directly.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // The callers have already assigned the new list to the playlist field, so this
                // effectively compares the service's list with the new one; equal lists skip the
                // index transfer.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A different playlist, not just an updated copy, leaves the service
                    // untouched.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches what is actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri; for example, a match at 5 makes 5 the new current
                    // index.
                    if ((trackIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, and the new list keeps its
                    // own cursor.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state, so rows show the right play or pause marker.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to PlaylistManager replies. Loaded and expanded playlists replace the activity's
     * copy, keep the shuffle mode, reset repeat to OFF, sync to the service and redraw. A failed
     * load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resumePlaying = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playback is resumed on the new list when the service has no playlist or holds
                // this same one.
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null) {
                        resumePlaying = true;
                    } else {
                        if (svcPlaylist.isSameAs(playlist)) {
                            resumePlaying = true;
                        }
                    }
                }
                repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the previous list's shuffle mode
                // carries over.
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast_1585158217_35092a05c0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Only the load path saves; an expansion already asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null) {
                        resumePlaying = true;
                    } else {
                        if (svcPlaylist.isSameAs(playlist)) {
                            resumePlaying = true;
                        }
                    }
                }
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast_1585158217_35092a05c0_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("emotional.intelligence.dubapps.Podcast_1585158217_35092a05c0.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("emotional.intelligence.dubapps.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
                    // Only ERROR_EXPANDING is acted on, by hiding the spinner.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(message);
                    switch (statusValue) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the service is bound and playing a playlist that isSameAs this one; the transport
     * and playback receivers use it to decide whether the service or the local cursor applies.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Track-info dialog state. It is saved and restored with the instance state and filled by
     * showTrackInfo or the bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. While non-null, onCreate forces a fresh load and
     * onSaveInstanceState keeps it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch, cancelled from the progress dialog or in onDestroy.
     */
    PendingInfoTask trackInfoTask;
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; either closing action on the dialog resets it.
     */
    boolean showingTrackInfo;

}
