/*
 * Exercises AudioCacheService under Robolectric against a FeedServer started on stubs/feeds. It
 * covers downloading, the autoplay PendingIntent, using a downloaded episode as the notification
 * sound, cancelling, deleting while offline, refusing an HTML reply, and saving, reloading and
 * merging the cache file. setUp clears the map held under "audio_cache.dat", starts recording the
 * cache's broadcasts, points the service at that file and runs any started services once. Each
 * test then calls the service directly and uses host.runStarted() to run the work those calls
 * started, before checking status, files and the recorded broadcasts.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stub.FeedServer;

/** The download cache: download, autoplay, a download made a sound, cancel, delete, refused replies, save, load and merge. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extra keys on the cache's broadcasts; STATUS, FROM_URI and ERROR_MESSAGE are
     * appended to it.
     */
    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";
    /**
     * Episode served from stubs/feeds; the download tests expect its file to be 24576 bytes.
     */
    private static final String URL = "http://podcasts.example.com/1586457486_db7e2b23e7/episode1.mp3";

    private Application app;
    private FeedServer server;
    private AppHost host;
    private AudioCacheService cache;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = FeedServer.start(new File("stubs/feeds"));
        // Clears any map registered under this file name by an earlier test, so each test starts
        // without entries left over in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Recording starts before the AppHost and service exist, so broadcasts sent while they
        // start up are also caught in the list that last() scans.
        broadcasts = AppHost.record(app, "emotional.intelligence.dubapps.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED");
        host = new AppHost(app);
        cache = host.get(AudioCacheService.class);
        cache.switchToFile("audio_cache.dat");
        // Runs the services started during setup, so each test begins with an empty queue of
        // started work.
        host.runStarted();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the most recent recorded broadcast whose action ends with ".broadcast." plus name,
     * or null if none was sent. The action is matched on its suffix because the full prefix is
     * fixed in setUp; for example, last("ERROR") finds "...AudioCache.broadcast.ERROR".
     */
    private Intent last(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadKeepsTheFileAndFiresTheAutoplayIntent_deleteRemovesItOffline() throws Exception {
        Intent play = new Intent("emotional.intelligence.dubapps.audio.action.PLAY", null, app, AudioService.class);
        // The PendingIntent wraps a PLAY command for AudioService. The call returns true when the
        // request is accepted, and the status stays QUEUED until runStarted runs the download.
        assertTrue(cache.startDownloadWithOptions(URL, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(URL));
        host.runStarted();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(URL));
        assertTrue(cache.isDownloaded(URL));
        File file = new File(cache.getFilePath(URL));
        // 24576 is the full size of the served episode, so the whole body reached the disk.
        assertEquals(24576, file.length());
        assertEquals("DOWNLOADED", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The autoplay PendingIntent was sent once the download finished, so its PLAY action shows
        // up among the delivered intents.
        assertTrue(host.delivered.stream().anyMatch(i -> play.getAction().equals(i.getAction())));
        // Asking again for a file on disk downloads nothing, and the download notification stays gone.
        assertTrue(cache.startDownload(URL, false));
        // The second request must not start a foreground download notification.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Deletion completes in the background, so the test waits for the DELETED broadcast before
        // checking the file.
        assertTrue(cache.deleteFile(URL));
        AppHost.waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(URL));
        // After a delete, the entry remains and goes back to READY instead of disappearing.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(URL));
    }

    @Test
    public void aDownloadedEpisodeBecomesTheNotificationSound_oneNotDownloadedIsRefused() throws Exception {
        // Only URL is downloaded; episode2 in the loop below is never downloaded and so must be
        // refused.
        cache.startDownload(URL, false);
        host.runStarted();
        String prefix = "emotional.intelligence.dubapps.SetRingtoneService.";
        // Recording starts after the download, so results holds only the ringtone replies, in
        // delivery order: index 0 answers URL and index 1 answers episode2.
        List<Intent> results = AppHost.record(app, prefix, "RINGTONE_SET", "ERROR");
        for (String url : new String[] {URL, "http://podcasts.example.com/1586457486_db7e2b23e7/episode2.mp3"}) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(prefix + "AUDIO_ITEM", new AudioItem(url, "Episode", "", AudioItem.StreamType.FILE));
            intent.putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            host.deliver(intent);
        }
        assertEquals(prefix + "RINGTONE_SET", results.get(0).getAction());
        assertEquals(prefix + "ERROR", results.get(1).getAction());
        // The default notification sound now points to a content URI whose stream yields the same
        // 24576 bytes as the downloaded file.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("content", sound.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertEquals(24576, in.readAllBytes().length);
        }
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        cache.startDownload(URL, false);
        // Takes the download intent that startDownload queued, so it can be delivered by hand
        // after the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(URL);
        host.runStarted();
        // Delivering the download after the cancel must fetch nothing: the status is CANCELLED and
        // no file exists.
        host.deliver(download);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(URL));
        assertFalse(new File(cache.getFilePath(URL)).exists());
    }

    @Test
    public void anHtmlReplyEndsInError() throws Exception {
        // The server is restarted on a temporary folder that holds only page.html, so the download
        // gets an HTML reply instead of audio.
        server.stop();
        File root = Files.createTempDirectory("feeds").toFile();
        Files.write(new File(root, "page.html").toPath(), "<html>Not found</html>".getBytes());
        server = FeedServer.start(root);
        String url = "http://podcasts.example.com/page.html";
        cache.startDownload(url, false);
        host.runStarted();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url));
        assertEquals(url, last("ERROR").getStringExtra(EXTRA + "FROM_URI"));
        // The error message names the refused content type from the reply.
        assertEquals("Unacceptable content type text/html", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isDownloaded(url));

        // A download that fails after the cache moved to another file ends too, and its notification goes.
        cache.startDownload(url, false);
        // Switching the cache file between starting and running the download is the case the
        // comment above describes.
        cache.switchToFile("other.dat");
        host.runStarted();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theCacheIsSavedLoadedBackAndALegacyFileMergedIn() throws Exception {
        cache.startDownload(URL, false);
        host.runStarted();
        // Without this pause, the progress change below could fall in the same millisecond as the
        // previous save and would not be written.
        Thread.sleep(5); // a change in the same millisecond as the last save does not count as one
        cache.setProgressWithStatus(URL, 4200, CacheItem.CacheState.PAUSED);
        // Asks for a save of the paused progress of 4200; runStarted then carries out the write.
        AudioCacheService.requestSave(app, cache);
        host.runStarted();

        cache.onDestroy();
        host.runStarted();
        // Clears the in-memory map again before building a fresh host, so that the reloaded
        // service's state (downloaded, progress 4200) comes from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AppHost fresh = new AppHost(app);
        AudioCacheService reloaded = fresh.get(AudioCacheService.class);
        reloaded.switchToFile("audio_cache.dat");
        fresh.runStarted();
        assertTrue(reloaded.isDownloaded(URL));
        assertEquals(4200, reloaded.getProgress(URL));

        String legacyUrl = "http://podcasts.example.com/1586457486_db7e2b23e7/episode2.mp3";
        // A separate map, written under the podcast-named file, holds only progress 1234 for
        // episode2.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        legacy.setProgress(legacyUrl, 1234);
        legacy.write(app, "Podcast_1586457486_db7e2b23e7_cache.dat");
        // Merges that file into the reloaded cache and removes it. The removal is awaited because
        // it can finish after runStarted returns.
        reloaded.mergeAndDelete("Podcast_1586457486_db7e2b23e7_cache.dat");
        fresh.runStarted();
        AppHost.waitFor(() -> !app.getFileStreamPath("Podcast_1586457486_db7e2b23e7_cache.dat").exists());
        assertFalse(app.getFileStreamPath("Podcast_1586457486_db7e2b23e7_cache.dat").exists());
        assertEquals(1234, reloaded.getProgress(legacyUrl));
        // The merge adds the legacy entry while keeping the entry already loaded for URL.
        assertTrue(reloaded.isDownloaded(URL));
    }
}
