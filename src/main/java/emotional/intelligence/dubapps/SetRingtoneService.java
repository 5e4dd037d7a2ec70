/*
 * Makes a track the default ringtone, notification or alarm sound. open picks the source: a
 * bundled asset, a local file, or the cached copy of a remote track. A media store row is created
 * in the folder for the type, the track's bytes are copied into it, and its address becomes the
 * default for that type. Afterwards a local broadcast reports RINGTONE_SET, or ERROR when any step
 * threw.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds it to the media store in the
 * folder for its type, copies it there (a bundled asset, a local file or its downloaded copy) and
 * makes it the default for its type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Names the extras and the broadcast actions; broadcasts are this plus RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "emotional.intelligence.dubapps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        // The resource block closes the source stream on every path, including failures.
        try (InputStream in = open(item, folder)) {
            // The media store takes the sound's name and folder and gives the file to write; an app
            // may not write its DATA path.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For "song.mp3", getFileExtensionFromUrl gives "mp3" and the mime map gives
            // "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // The alarm and notification types get their own folders; any other type goes to the
            // ringtones folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // Only the flag for the chosen type is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs after the output stream is closed, so the default points at the fully written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Goes only to receivers in this process that are registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit under the folder, e.g. folder "tones" and uri "a.mp3" open "tones/a.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        String path = item.uri;
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // Without a cache map the path is empty, FileInputStream throws, and the result is
            // ERROR.
            path = cache == null ? "" : cache.getFilePath(item.uri);
        }
        // Strips a "file:" prefix: "file:/sdcard/a.mp3" opens "/sdcard/a.mp3".
        return new java.io.FileInputStream(path.startsWith("file:") ? path.substring(5) : path);
    }
}
