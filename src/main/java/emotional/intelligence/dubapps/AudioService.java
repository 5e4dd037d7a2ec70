/*
 * onStartCommand turns each started intent into play, pause, stop, next or previous. play builds a
 * new MediaPlayer for each new track, choosing an asset, a local file, a downloaded copy or the
 * stream, and prepares it asynchronously so onPrepared can apply a pending seek and start.
 * setState mirrors each state onto the playlist, broadcasts it and drives a one-second position
 * ticker while playing. A play request for a playlist the service does not hold waits in the
 * requested fields until the static onPlaylistLoaded hook, reaching the service through the static
 * instance, brings a playlist with that id. Completion moves on automatically or stops the
 * service.
 */
package emotional.intelligence.dubapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time, and tells the
 * screens what it does by local broadcast. Commands come as started intents; screens bind to it to
 * read its state and to hand it their playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Playlist.state is kept equal to this service's state by setState and setPlaylist.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION = "emotional.intelligence.dubapps.audio.action.";
    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";
    private static final String BROADCAST = "emotional.intelligence.dubapps.broadcast.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * Runs the ticker and moves onPlaylistLoaded onto the main thread, where the service's fields
     * are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The playlist a playlist manager loaded last, kept for the service to take up. */
    private static volatile Playlist loadedPlaylist;
    /**
     * Set in onCreate and cleared in onDestroy; it lets the static hooks reach the running
     * service.
     */
    private static AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra of any command and sent back with every STATE_CHANGED.
     */
    public int playerType;
    /**
     * -1 until a track is loaded; play compares it with the asked index to tell a resume from a
     * new track.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean useCache;
    /**
     * -1 means no seek is waiting; a seek asked for before preparing ends is kept here for
     * onPrepared.
     */
    private int pendingSeek = -1;
    private LocalBroadcastManager broadcastManager;

    /** A download-and-play request for a playlist the service does not hold yet. */
    private String requestedPlaylistId;
    private int requestedTrack;
    private int requestedSeek;
    private String requestedTitle;
    private BroadcastReceiver managerReceiver;

    /**
     * Each run posts itself again one second later while the state is Playing and the player
     * prepared, and stops reposting once either is false.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && prepared) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
                intent.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Called on a playlist manager's worker thread after a fresh playlist was loaded. A service
     * waiting for that playlist plays it.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // The field is set before posting, so the main thread reads the new playlist.
        loadedPlaylist = playlist;
        mainHandler.post(() -> {
            if (instance != null) {
                instance.playRequested();
            }
        });
    }

    /**
     * Called on a playlist manager's worker thread with the playlist an expansion built; it takes
     * the place of a loaded copy of the same playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Read once into a local so the check and the use see the same playlist.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(expanded)) {
            loadedPlaylist = expanded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra the current type stays.
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A playlist id other than the held playlist's goes through the request path; without
            // an id the held playlist plays.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, track, seek);
            } else {
                play(track, seek);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // next and previous give -1 when there is no track to move to, and then nothing
            // changes.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL) != -1) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Keeps a play request for another playlist and asks that playlist's manager to load it; it
     * plays once onPlaylistLoaded hands it over, and is dropped when the manager cannot load it.
     */
    private void requestPlaylist(Intent intent, String playlistId, int track, int seek) {
        // A newer request overwrites an older one, so only the latest waits.
        requestedPlaylistId = playlistId;
        requestedTrack = track;
        requestedSeek = seek;
        requestedTitle = intent.getStringExtra(EXTRA + "TITLE");
        // Screens reading getNowPlayingText see the requested title while the playlist loads.
        sendNowPlayingText();
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Only one manager receiver is registered at a time.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        if (prefix != null) {
            // Either failure broadcast from the manager drops the request.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearRequest();
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // A playlist already loaded with this id plays at once, without asking its manager again.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && playlistId.equals(loaded.id)) {
            playRequested();
            return;
        }
        // Otherwise the manager is asked through its pending intent and the playlist comes back
        // through onPlaylistLoaded; a cancelled intent drops the request.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearRequest();
            }
        }
    }

    private void playRequested() {
        Playlist loaded = loadedPlaylist;
        // A load of any other playlist leaves the request waiting.
        if (requestedPlaylistId != null && loaded != null && requestedPlaylistId.equals(loaded.id)) {
            int track = requestedTrack;
            int seek = requestedSeek;
            // Cleared before playing so the now-playing text switches from the requested title to
            // the track's.
            clearRequest();
            setPlaylist(loaded);
            play(track, seek);
        }
    }

    private void clearRequest() {
        requestedPlaylistId = null;
        requestedTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void play(int index, int seek) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 stands for the playlist's current track, or the first when it has none: a fresh
        // playlist with current index -1 plays index 0.
        if (index == -1) {
            index = playlist.getCurrentIndex() == -1 ? 0 : playlist.getCurrentIndex();
        }
        // The same track already playing or paused only seeks and resumes, keeping its player; in
        // Preparing the player is rebuilt instead.
        if (index == currentTrackIndex && player != null && (state == PlaybackState.Paused || state == PlaybackState.Playing)) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Releasing first also stops the ticker and clears the source flags of the last track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset is opened relative to the playlist's folder: folder "music" and uri "a.mp3"
            // give "music/a.mp3". A "file:" address loses those five characters, so
            // "file:/sdcard/a.mp3" becomes "/sdcard/a.mp3". Anything else is remote: its
            // downloaded copy when cachedCopy finds one, else the stream.
            if (item.isAsset()) {
                // The player needs the descriptor only during setDataSource, so closing it when
                // that call returns is allowed.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri.startsWith("file:") ? item.uri.substring(5) : item.uri);
            } else {
                String cachedPath = cachedCopy(item.uri);
                playingFromCache = cachedPath != null;
                streaming = !playingFromCache;
                player.setDataSource(playingFromCache ? cachedPath : item.uri);
            }
            // Kept for onPrepared, since the player cannot seek before preparation ends.
            pendingSeek = seek;
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** The downloaded copy of a remote track, when the cache is used and has the file. */
    private String cachedCopy(String uri) {
        // The copy is used only when setUseCache enabled it, the cache registered under CACHE_FILE
        // marks the address downloaded, and the file still exists.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (useCache && cache != null && cache.isDownloaded(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // 0 would seek to the start, where the player already is, so only positive values seek.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC advance returns -1 at the end of the list, which stops playback and the
        // service.
        int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (next == -1) {
            stop();
        } else {
            // Reset so play does not take the resume path when next is the same index, as when one
            // track repeats.
            currentTrackIndex = -1;
            play(next, -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_message, "MediaPlayer " + what + "/" + extra));
        return true;
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service ends once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset so isPrepared, isStreaming and isPlayingFromCache read false while no player
        // exists.
        prepared = false;
        streaming = false;
        playingFromCache = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // Pending ticks are dropped before a new run, so only one ticker chain is live.
        mainHandler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            positionTicker.run();
        }
    }

    private void sendNowPlayingText() {
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers' filters must include the DEFAULT category for these broadcasts to match.
     */
    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearRequest();
        // A newer instance already in place keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist a screen hands over. While a track is loaded, a playlist that holds it
     * (such as the same playlist, reloaded) gets it as its current track.
     */
    public void setPlaylist(Playlist playlist) {
        // Taken before the switch, since getCurrentItem reads the old playlist.
        AudioItem current = isActive() ? getCurrentItem() : null;
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
            // A reloaded copy of the same playlist finds the playing track and marks it current.
            int index = current == null ? -1 : playlist.indexOfItem(current);
            if (index != -1) {
                currentTrackIndex = index;
                playlist.setCurrentIndex(index);
            }
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Lets remote tracks play from their downloaded copy. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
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

    public boolean isPrepared() {
        return prepared;
    }

    /** A track is loaded: playing, paused or being prepared. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    /** The current track, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist == null ? null : playlist.getItem(currentTrackIndex);
        // Returns the shared empty item rather than null.
        return item == null ? AudioItem.none() : item;
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, 0 when nothing is prepared. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        } else {
            // Before preparing ends, the seek waits in pendingSeek for onPrepared.
            pendingSeek = ms;
        }
    }

    public String getNowPlayingText() {
        // A waiting playlist request's title comes first.
        if (requestedTitle != null) {
            return requestedTitle;
        }
        // A stopped service shows the no_track string.
        return isActive() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * onStartCommand compares incoming actions with these five names.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
