/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a saved
 * playlist from a file, expanding the current playlist with tracks taken from string array
 * resources, and saving it. Each step records a status both in a volatile field and in shared
 * preferences, so static helpers can tell from any context whether work is under way. Results go
 * out as local broadcasts, and a loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist returns. Cancel requests are acted on in onStartCommand on the main thread,
 * marking the active loader or builder cancelled while the worker runs.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586457486_db7e2b23e7_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process; it is set before the loaded or expanded broadcast
     * goes out, and it is read as the base for expanding and as the source for saving.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the same holds for loader, builder and cancelled below.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Never reset within this instance; load and expand both check it and report a cancelled
     * status when it is set.
     */
    private volatile boolean cancelled;
    
    public Podcast_1586457486_db7e2b23e7_PlaylistManager() {
        super("Podcast_1586457486_db7e2b23e7_PlaylistManager");
    }

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress (status SAVING) is left alone, so a save that reuses the loader
        // field is not marked cancelled when the service stops, while a pending or running load
        // is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker instead of waiting behind it; the CANCEL intent is
        // still passed on to the queue, where onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 86400000 ms, one day; createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns because a cancel may arrive from the main
                    // thread during the load; cancellation then wins even over a playlist that was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers not found, stale and failed loads; whatever status loadPlaylist
                        // left travels in the broadcast's status extra.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded or expanded in this process; its id
                // and name seed the builder, and its artist, download location, base URI and track
                // type are copied over.
                final Playlist baseLine = getCurrentPlaylist();
                if (baseLine == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String baseLinePlaylistId = baseLine.id;
                Playlist playlist = null;
                // Callers must supply all four ids, since each is passed to getStringArray and the
                // default 0 is not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a filename: an empty one turns it off here, while a null one
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseLinePlaylistId);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        builder = new Playlist.PlaylistBuilder(baseLine.id, baseLine.name);
                        if (builder != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeNameArray =
                                    resources.getStringArray(trackTypesResId);

                            builder.artistName = baseLine.artistName;
                            builder.downloadLocation = baseLine.downloadLocation;
                            builder.baseUri = baseLine.baseUri;
                            builder.trackTypeName = baseLine.trackTypeName;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypeNameArray)
                                    .build();
                        }
                    }
                }
                // A cancel during the build is caught here, before anything is published, so a
                // cancelled expand never replaces the current playlist or reaches AudioService.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseLinePlaylistId);
                    return;
                }
                if (playlist != null) {
                    // Order matters here: status becomes EXPANDED and AudioService is told before
                    // the broadcast, which also makes the new playlist current, and only then is
                    // it saved.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseLinePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it was read and is fresh; every other path returns null, and
     * the reason is left in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return null;
                // Age runs from the loader's timestamp to when loading began. For example, a
                // playlist stamped 3600000 ms before the start has age 3600000, which passes the
                // one-day default of 86400000. A timestamp after the start gives a negative age,
                // which counts as stale unless the check is off.
                final long ageMillis = startTimeMillis - loader.timestamp;
                if (maxAgeMillisecs <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs))) {
                    final Playlist playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before the caller decides whether to
                    // broadcast it, so it learns of a playlist that was read even if a cancel then
                    // turns the result into an error broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Writes through a loader wrapping the playlist and replaces the loader field. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast carrying the filename when there is one.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending so receivers that call getCurrentPlaylist
            // see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastPlaylistLoaded.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out; the status extra always carries the
     * current status name.
     */
    private void broadcastError(final String playlistFilename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; every status change in this class goes through
     * here.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Reads the status stored by a running or finished service, so callers in other components
     * need no reference to it, and returns UNKNOWN when nothing has been stored. The stored name
     * is turned back with valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(
                        "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7".concat(".").concat("PlaylistManager"),
                        Context.MODE_PRIVATE);
        final String statusKey = STATUS;
        if (sharedPreferences != null && sharedPreferences.contains(statusKey)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(statusKey, defaultStatus.name()));
        }
        return defaultStatus;
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences("emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7".concat(".").concat("PlaylistManager"), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent addressed to this service, for the caller to pass to
     * startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586457486_db7e2b23e7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * Answers from the stored status alone through readStatus, so it works from any ContextWrapper
     * without the service running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Public so other components can build the same action and broadcast names; action() appends
     * its argument, turning broadcast.ERROR into this prefix followed by broadcast.ERROR.
     */
    public static String getPrefix() {
        return "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.";
    }

    private static final String action(final String action) {
        return getPrefix().concat(action);
    }

    // extras use a shorter prefix than actions and broadcasts
    private static final String extra(final String extra) {
        // Extras use this shorter prefix, which differs from getPrefix, so senders must build
        // keys with extra(), not action().
        return "emotional.intelligence.dubapps.PlaylistManager."
                        .concat("extra")
                        .concat(".")
                        .concat(extra);
    }

    private static final String EXTRA_MAX_AGE_MILLISECONDS =
            extra("MAX_AGE_MILLISECS");

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            extra("SAVE_AFTER_EXPANDING");

    private static final String EXTRA_FILES_RES_ID = extra("FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = extra("TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extra("DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = extra("TRACK_TYPES_RES_ID");

    private static final String EXTRA_FILENAME = extra("FILENAME");
    private static final String EXTRA_PLAYLIST_ID = extra("PLAYLIST_ID");
    private static final String EXTRA_STATUS = extra("STATUS");

    private static final String ACTION_LOAD = action("action.LOAD");
    private static final String ACTION_EXPAND = action("action.EXPAND");
    private static final String ACTION_SAVE = action("action.SAVE");
    private static final String ACTION_CANCEL = action("action.CANCEL");

    private static final String BROADCAST_ERROR = action("broadcast.ERROR");
    private static final String BROADCAST_PLAYLIST_LOADED = action("broadcast.PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = action("broadcast.PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_SAVED = action("broadcast.PLAYLIST_SAVED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = action("broadcast.PLAYLIST_EXPANDED");

    /**
     * Key under which the status name is stored in the preferences file shared by saveStatus and
     * readStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so any code in the process can read the playlist without a service reference; the
     * value is lost when the process ends.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast_1586457486_db7e2b23e7_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
