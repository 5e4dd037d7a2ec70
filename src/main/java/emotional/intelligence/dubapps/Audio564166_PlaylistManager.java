/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local receivers through LocalBroadcastManager. A load reads a file
 * through PlaylistLoader. An expand rebuilds the static currentPlaylist from four string-array
 * resources through PlaylistBuilder and can then save the result. Progress is kept in a status
 * value that setStatus also writes to SharedPreferences, so other components can query it through
 * the static helpers. Cancellation arrives on the main thread in onStartCommand and sets flags
 * that the worker thread checks after loading or building.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564166_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "emotional.intelligence.dubapps.Audio564166.PlaylistManager";
    /**
     * The status is stored in this preferences file under the key "STATUS", which readStatus reads
     * back.
     */
    private static final String PREFS_NAME =ACTION_PREFIX;

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // broadcast actions
    public static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    // Extras carried by the service's intents and broadcasts
    private static final String EXTRA_PREFIX = "emotional.intelligence.dubapps.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";


    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager manager;
    /**
     * Static, so it survives the service instance stopping between requests; expand and save need
     * it set by an earlier load, expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The copy setStatus also persists; broadcastError and broadcastNotLoaded send its name as the
     * outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by a CANCEL in onStartCommand, so later load or expand requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled = false;

    // Intent for loading playlist from storage
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio564166_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets a one-day limit in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio564166_PlaylistManager() {
        super("Audio564166_PlaylistManager");
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns; its boolean result is not checked.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Returns the playlist on success, and null for stale, missing, unreadable, cancelled or
     * failed loads. In the last two cases the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader was cancelled, null is returned with the status left as LOADING;
                // onHandleIntent then reports it as a cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with a max age of 86400000 and a timestamp two hours old, age
                    // is 7200000 and the playlist is FRESH. A timestamp in the future gives a
                    // negative age, which counts as STALE unless the max age is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService hears about the playlist before onHandleIntent sends the loaded
                    // broadcast.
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
     * Wraps the playlist in a new loader and writes it. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here is what keeps a successful save out of the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Static so that callers without a service instance can read the last persisted status; it is
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored strings come only from PlaylistStatus.name() in persistStatus, so valueOf
            // gets a valid constant name.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast helper relies on it.
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not marked cancelled, so a save in progress is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty name still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a stored playlist older than one day (86400000 ms) is treated
                // as stale.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A CANCEL can arrive while the loader runs, so all three sources are checked.
                    // A builder cancelled during an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else {
                        if (newPlaylist != null) {
                            // broadcastLoaded also makes this the currentPlaylist.
                            broadcastLoaded(newPlaylist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared static playlist; if none is set, control falls
                // through to ERROR_EXPANDING with no ids.
                Playlist playlist = Audio564166_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    boolean saveAfterExpaniding = false;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // gives 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless the filename is empty. A null filename lets the
                    // flag through, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpaniding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The header fields are copied from the source, so only the track
                                // list changes; the tracks come from the four parallel arrays.
                                builder.title = playlist.title;
                                builder.subtitle = playlist.subtitle;
                                builder.description = playlist.description;
                                builder.metadata = playlist.metadata;
                                expandedPlaylist = builder.addTracks(filenames, titles, desc, trackTypes).build();
                            }
                        }
                    }
                    if (builder != null) {
                        // onStartCommand may have cancelled the builder while addTracks or build
                        // was running.
                        if (builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (expandedPlaylist != null) {
                        // Order matters: status first, then AudioService, then the broadcast that
                        // replaces currentPlaylist. A following save overwrites EXPANDED with its
                        // own status.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpaniding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here covers the time before
                // that call.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio564166_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel work was already done in onStartCommand; the queued copy has nothing
                // left to do.
                return;
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any loader or builder that is
                // still running or pending.
                stopSelf();;
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, startFlags, startId);
    }

    // Send message back to calling activity that playlist has been loaded from storage
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        manager.sendBroadcast(intent);
    }

    // Send message back to calling activity that playlist has been expanded while in memory
    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        manager.sendBroadcast(intent);
    }

    // Send message back to calling activity that playlist has been saved to storage
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(intent);
    }

    // Send error message back to calling activity
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the request failed, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        manager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        manager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return Audio564166_PlaylistManager.currentPlaylist; }

    /**
     * Lets callers supply the playlist for expand or save without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) { Audio564166_PlaylistManager.currentPlaylist = playlist; }

    /**
     * Adds a trailing dot to the prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }

}
