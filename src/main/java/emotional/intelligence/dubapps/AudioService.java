package emotional.intelligence.dubapps;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /** The playlist a playlist manager loaded last, kept for the service to take up. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Called on a playlist manager's worker thread after a fresh playlist was loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called on a playlist manager's worker thread with the playlist an expansion started from; a
     * loaded copy of it is out of date now.
     */
    static void onPlaylistExpanded(Playlist base) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(base)) {
            loadedPlaylist = null;
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
