/*
 * Tests one podcast's playlist manager across its requests. EXPAND fetches the feed, fills the
 * current playlist from the resource arrays and the feed, and with SAVE_AFTER_EXPANDING writes it
 * to a JSON file. LOAD reads that file back, or reports NOT_FOUND, STALE or ERROR_LOADING. CANCEL
 * makes later requests on the same manager end as cancelled. run() builds a new service for each
 * request, calls onHandleIntent on the test thread and then idles the main looper, so the
 * manager's broadcasts land in the list recorded in setUp. The current playlist is set and read
 * through the manager's static methods.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.FeedServer;

/** A podcast's playlist expanded from its feed, saved, and loaded back through its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's action and broadcast names.
     */
    private static final String PREFIX = "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7.PlaylistManager.";
    private static final String EXTRA = "emotional.intelligence.dubapps.PlaylistManager.extra.";
    /**
     * Name of the saved playlist file, shared by expandIntent and the load intents.
     */
    private static final String FILE = "Podcast_1586457486_db7e2b23e7_playlist.json";

    private FeedServer server;
    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = FeedServer.start(new File("stubs/feeds"));
        app = RuntimeEnvironment.getApplication();
        broadcasts = AppHost.record(app, PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one request on the manager as its worker thread would, and delivers its broadcasts. */
    private Podcast_1586457486_db7e2b23e7_PlaylistManager run(Intent intent) {
        Podcast_1586457486_db7e2b23e7_PlaylistManager manager =
                Robolectric.buildService(Podcast_1586457486_db7e2b23e7_PlaylistManager.class, intent).create().get();
        // Called directly rather than through a worker, so the request has finished when this
        // returns; the idle that follows delivers its broadcasts.
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return manager;
    }

    /** The screen's request to expand its template playlist from the feed and save it. */
    static Intent expandIntent(android.content.Context app) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast_1586457486_db7e2b23e7/podcast_playlist_5";
        builder.detailActivityClassName = "emotional.intelligence.dubapps.Podcast_1586457486_db7e2b23e7_Episode";
        // The builder's id and detail screen are set, and the playlist is made current, so that
        // EXPAND fills in that playlist.
        Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Podcast_1586457486_db7e2b23e7_PlaylistManager.class);
        // Resource arrays of files, titles, descriptions and track types for the podcast's
        // template tracks.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1586457486_db7e2b23e7_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000, one day.
     */
    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Podcast_1586457486_db7e2b23e7_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandFetchesTheFeedAndSavesIt_loadGivesItBack() {
        run(expandIntent(app));
        // A saving EXPAND broadcasts PLAYLIST_EXPANDED first, then PLAYLIST_SAVED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Podcast 2, episode 1", first.title);
        assertEquals("http://podcasts.example.com/1586457486_db7e2b23e7/episode1.mp3", first.uri);
        // Duration, subtitle and date come from the feed, not from the resource arrays.
        assertEquals(600, first.duration);
        assertEquals("Episode 1", first.subtitle);
        assertEquals("Mon, 06 Apr 2020 08:00:00 +0000", first.date);
        assertTrue(first.isRemote());
        assertEquals("Podcast_1586457486_db7e2b23e7", expanded.ownerTag);
        assertEquals(PlaylistStatus.SAVED, Podcast_1586457486_db7e2b23e7_PlaylistManager.readStatus(app));

        broadcasts.clear();
        // The current playlist is cleared, so the playlist compared below can only have come from
        // the file.
        Podcast_1586457486_db7e2b23e7_PlaylistManager.setCurrentPlaylist(null);
        run(Podcast_1586457486_db7e2b23e7_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        Playlist loaded = Podcast_1586457486_db7e2b23e7_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("Episode 3", loaded.getItem(2).subtitle);
        // After a successful load, the status read back changes from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Podcast_1586457486_db7e2b23e7_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // No file has been saved yet, so the load reports NOT_FOUND.
        run(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        run(expandIntent(app));
        broadcasts.clear();
        File saved = app.getFileStreamPath(FILE);
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // The saved timestamp is rewritten to two days ago. With a maximum age of one day, the
        // load then reports STALE instead of loading.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));
        run(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // Content that is not a playlist makes the load report ERROR_LOADING.
        java.nio.file.Files.write(saved.toPath(), "not a playlist".getBytes("UTF-8"));
        broadcasts.clear();
        run(loadIntent(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetched() throws Exception {
        server.stop();
        // The server is restarted on "target", which holds no feed, so the fetch fails and the
        // expand reports ERROR_EXPANDING.
        server = FeedServer.start(new File("target"));
        run(expandIntent(app));
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadAndAnExpandAsCancelled() {
        run(expandIntent(app));
        broadcasts.clear();
        Intent load = Podcast_1586457486_db7e2b23e7_PlaylistManager.createLoadIntent(app, FILE);
        Podcast_1586457486_db7e2b23e7_PlaylistManager manager =
                Robolectric.buildService(Podcast_1586457486_db7e2b23e7_PlaylistManager.class, load).create().get();
        // CANCEL reaches the manager through onStartCommand before the load is handled, so the
        // load ends with CANCELLED_LOADING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        // The same manager also cancels a later expand: exactly one broadcast, with
        // CANCELLED_EXPANDING, and no EXPANDED or SAVED.
        manager.onHandleIntent(expandIntent(app));
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
