/*
 * Handles one load per intent on its worker thread. It reads the map named by the FILENAME extra
 * and broadcasts locally an action ending in LOADED, FILE_NOT_FOUND or ERROR. The broadcast
 * carries the file name and the MERGE_AND_DELETE flag copied unchanged from the request.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from internal storage and registers its map with AudioCacheService under the
 * file's name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("emotional.intelligence.dubapps.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
