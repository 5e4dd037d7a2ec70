package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name to that file in internal storage. It is started
 * as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's helper services show while they write. */
    static Notification savingNotification(android.content.Context context) {
        // On Android 8 and later the "audio_cache" channel has to exist before this notification
        // is posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon or the app
        // is stopped, so this is done in onCreate. AudioCacheUpdater uses the same id.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Only a map that is already registered is saved. No map gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("emotional.intelligence.dubapps.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
