/*
 * For each intent it takes the map registered under the AUDIO_CACHE_FILENAME extra, else reads it
 * from storage, else starts an empty one when the file does not exist. It then records KEY as
 * downloaded at PATH and writes the file back. The result goes out as a local broadcast ending in
 * SAVED or ERROR, echoing the key, the path and the autoplay extras so a receiver can start
 * playback.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one, and saves that file. It
 * is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A missing file is not an error here; only other read or write failures turn the
            // result into ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setRetained(key, true);
            // State is set last, so a status listener on a registered map sees the path and the
            // retained flag already in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("emotional.intelligence.dubapps.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
