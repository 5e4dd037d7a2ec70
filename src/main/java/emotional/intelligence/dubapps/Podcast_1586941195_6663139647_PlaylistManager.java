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

/**
 * A background service that deals with time consuming playlist operations (loading, expanding, saving playlists).
 */

public class Podcast_1586941195_6663139647_PlaylistManager extends IntentService {

    /**
     * This string also names the SharedPreferences file that holds the persisted status, so
     * saveStatus and readStatus must both use it or they will read and write different files.
     */
    private static final String NAMESPACE = "emotional.intelligence.dubapps.Podcast_1586941195_6663139647.PlaylistManager";

    /**
     * Prefix shared by all extras bundled with the intents of this service
     */
    private static final String EXTRA_NAMESPACE = "emotional.intelligence.dubapps.PlaylistManager";

    /**
     * The status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist load action
     */
    private static final String ACTION_LOAD = NAMESPACE + ".action.LOAD";

    /**
     * Playlist expand action
     */
    private static final String ACTION_EXPAND = NAMESPACE + ".action.EXPAND";

    /**
     * Playlist save action
     */
    private static final String ACTION_SAVE = NAMESPACE + ".action.SAVE";

    /**
     * Cancel action (cancel: loading of current playlist, expanding process)
     */
    private static final String ACTION_CANCEL = NAMESPACE + ".action.CANCEL";

    /**
     * Extra (bundled with an intent) that represents the maximum age a stored playlist can have
     * before it is considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Default value (24 hours) for the EXTRA_MAX_AGE_MILLISECS extra
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /**
     * Extra (bundled with an intent) that represents the internal storage filename where playlist will be saved or loaded from.
     */
    private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + ".extra.FILENAME";

    /**
     * Extra (bundled with an intent) that represents the id of the resource with a list of tracks.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + ".extra.FILES_RES_ID";

    /**
     * Flag (boolean) that controls whether to save playlist after it has been expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra (bundled with an intent) that represents the id of the resource with a list of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + ".extra.TITLES_RES_ID";

    /**
     * Extra (bundled with an intent) that represents the id of the resource with a list of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra (bundled with an intent) that represents the id of the resource with a list of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Extra (bundled with an intent) that represents the id of the playlist that was loaded, expanded or saved.
     * Is used in sending messages back to its clients.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + ".extra.PLAYLIST_ID";

    /**
     * Extra (bundled with a broadcast) that represents the current status of the playlist manager.
     */
    private static final String EXTRA_STATUS = EXTRA_NAMESPACE + ".extra.STATUS";

    /**
     * Broadcast sent when a playlist has been succesfully loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = NAMESPACE + ".broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist could not be loaded
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = NAMESPACE + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been succesfully expanded (tracks added)
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = NAMESPACE + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist has been succesfully saved. Extra EXTRA_FILENAME will specify the name of the file
     * into which playlist was saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = NAMESPACE + ".broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error has occured. Depending on error type, extra EXTRA_FILENAME or extra EXTRA_PLAYLIST_ID will be sent.
     */
    private static final String BROADCAST_ERROR = NAMESPACE + ".broadcast.ERROR";

    /**
     * Flag set to true when PlaylistManager service has been sent a command to cancel current operation.
     * On instance init will be set to false.
     */
    private volatile boolean cancelled;

    /**
     * Reference to the currently loaded playlist. On instance init should be always null.
     */
    private static Playlist currentPlaylist;

    /**
     * Reference to the android support local broadcast manager, used for sending local broadcast messages back to the main app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reference to the playlist loader, used to instruct it to cancel its loading operation.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Reference to the playlist expander, used to instruct it to cancel its expansion operation.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;


    /**
     * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so
     * load, expand and save requests never overlap. The string is the worker thread's name.
     */
    public Podcast_1586941195_6663139647_PlaylistManager() {
        super("Podcast_1586941195_6663139647_PlaylistManager");
    }

    /**
     * An utility method to create an intent to load a playlist that has been previously saved in internal storage.
     * Playlist will be loaded without a maximum playlist age limit.
     *
     * @param context          the context.
     * @param playlistFilename the internal storage filename to load playlist from.
     * @return the intent to be sent to PlaylistManager service instance.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586941195_6663139647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // An age of 0 turns the staleness check off, because loadPlaylist only compares ages when
        // the limit is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from specified file in internal storage.
     *
     * @param playlistFilename    the short filename in internal storage to load playlist from.
     * @param maxPlaylistAgeInMsc what age a stored playlist must not exceed for it to be considered valid
     * @return the loaded playlist or null if e.g. a file was not found or a playlist was too old.
     * In such cases appropriate status code will be set.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeInMsc) {
        // Every failure path returns null, and callers tell the cases apart only by the status set
        // here. A loader that is cancelled or reports failure without throwing leaves the status
        // unchanged.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        //do we have an instance of the playlist loader?
        if (playlistStore != null) {
            try {
                //get timestamp
                long timestamp = System.currentTimeMillis();
                //load playlist meta data
                playlistStore.load(this, playlistFilename);
                //if loading was cancelled or has failed, just return null.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return playlist;
                }
                //check if playlist is too old
                long age = timestamp - playlistStore.timestamp;
                // Example: the playlist was stored at 10:00 and the limit is 24 hours. At 11:00
                // the next day the age is 25 hours, so the playlist is STALE. A negative age,
                // meaning the stored timestamp is later than now, is also treated as stale.
                if (maxPlaylistAgeInMsc > 0 && (age < 0 || age > maxPlaylistAgeInMsc)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                //actually load playlist from storage
                playlist = playlistStore.read(this);
                // FRESH is set only after read returns without throwing.
                setStatus(PlaylistStatus.FRESH);
                //set main service/app playlist
                AudioService.onPlaylistLoaded(playlist);
                //return playlist
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors, so receivers
                // can tell "never saved" apart from "unreadable".
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status is read from preferences rather than from the service field, so it works from any
     * component without a running service instance. With no stored key the result is UNKNOWN. A
     * stored value must be the name of a PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name of this service starts with this prefix.
     */
    public static String getPrefix() {
        return NAMESPACE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist in the specified file in internal storage.
     *
     * @param playlist         the playlist to save.
     * @param playlistFilename the filename to save playlist as.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING. The error
        // broadcast carries the filename only when it is non-null.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        // SAVING is recorded before writing so that isSavingOrExpanding reports true for the whole
        // write, and so that onDestroy leaves the loader alone while it writes.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built with the playlist so that write stores that data. This also replaces
        // the reference that cancellation acts on.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        //if no cached playlist loader instance exists, exit
        if (playlistStore == null) {
            return;
        }
        //save current playlist, using loader that was preloaded with this data
        try {
            playlistStore.write(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Keeps the in-memory field, which error broadcasts read, and the persisted copy, which the
     * static readers use, in step. Always change status through this method.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure happened, so setStatus must run before
        // this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled on destroy, so the write can finish. Only loading
        // or downloading is stopped.
        if (status != PlaylistStatus.SAVING) {
            //If we're loading or downloading, instruct playlist loader to cancel its operations
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                //just set loader's state to cancelled
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        //If we're expanding - instruct PlaylistBuilder to cancel operation
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Expansion is cancelled regardless of status.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours. createLoadIntent passes 0 to disable the
                // limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                //exit if cancelled
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load. Expand and save both
                        // work on this field.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This takes a snapshot of the static field, so a change to it during expansion
                // does not affect this request.
                Playlist p = currentPlaylist;
                Playlist p2 = null;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = p.id;
                // Missing resource extras default to 0. Resources.getStringArray throws
                // NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this check, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    //get resources object
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder reuses the source playlist's id and name, so the expanded
                        // playlist keeps the same id in broadcasts.
                        playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (playlistExpander != null) {
                            final String[] tracks = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypeResId);
                            // Folder and URL metadata are copied so that the rebuilt playlist does
                            // not lose them.
                            playlistExpander.folder = p.folder;
                            playlistExpander.pageUrl = p.pageUrl;
                            playlistExpander.sourceUrl = p.sourceUrl;
                            playlistExpander.coverUrl = p.coverUrl;
                            p2 = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This is checked after build, so a cancel that arrives during the build is
                // reported as cancelled even when a playlist was produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (p2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p2);

                    if (p2 != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p2;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p2.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING.
                        savePlaylist(p2, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded, currentPlaylist is null and the
                // request ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread. Handling cancel here makes it take effect at once, instead of waiting in the
        // queue behind the current job. This is why the flags it sets are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            //check if we have playlist loader present
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            //check if we have playlist expander present
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // onDestroy cancels the loader and expander again when the service actually stops.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
