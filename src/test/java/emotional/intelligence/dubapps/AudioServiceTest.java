/*
 * Drives AudioService by passing PLAY, PAUSE, NEXT and STOP intents straight to onStartCommand.
 * Each test checks the service's state, the playlist's state and the STATE_CHANGED,
 * POSITION_CHANGED and TRACK_CHANGED broadcasts recorded in setUp. The main looper is advanced by
 * hand, so timed work such as position updates and the end of a track happens only when a test
 * idles it. threeTracks builds the three-episode playlist that most tests use. The last test first
 * saves the podcast's playlist through PlaylistManagerTest.expandIntent, so that a PLAY naming
 * that playlist can load it through its PendingIntent.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.FeedServer;

/** The player: commands, the broadcasts it sends, the end of a track, and download-and-play. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Action prefix for the player's commands; PLAY, PAUSE, NEXT and STOP are appended to it.
     */
    private static final String ACTION = "emotional.intelligence.dubapps.audio.action.";
    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";
    /**
     * Prefix of the player's broadcast actions; lastOf and states compare the full action against
     * it.
     */
    private static final String BROADCAST = "emotional.intelligence.dubapps.broadcast.";

    private Application app;
    private AppHost host;
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        service = host.get(AudioService.class);
        broadcasts = AppHost.record(app, BROADCAST, "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
    }

    /**
     * Three remote episodes built from parallel arrays of equal length: titles One, Two and Three,
     * empty descriptions, and the type "file" for each.
     */
    private static Playlist threeTracks() {
        String base = "http://podcasts.example.com/1586457486_db7e2b23e7/episode";
        return new Playlist.PlaylistBuilder("Podcast_1586457486_db7e2b23e7/podcast_playlist_5", null)
                .addTracks(new String[] {base + "1.mp3", base + "2.mp3", base + "3.mp3"},
                        new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                        new String[] {"file", "file", "file"})
                .build();
    }

    /**
     * Sends one command with the given track index (-1 where the command takes none) and
     * PLAYER_TYPE 2, which the PLAY broadcast must echo back. It then idles the main looper for 20
     * ms so that work posted by the command runs before the test asserts.
     */
    private void command(String action, int track) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", track);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast, in the order they were sent;
     * after PLAY on track 0 that is Preparing, then Playing.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseNextStop() {
        Playlist playlist = threeTracks();
        service.setPlaylist(playlist);
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = lastOf("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        // The broadcast carries the current item as a parcelable, which must match the playlist's
        // first item.
        assertTrue(playlist.getItem(0).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));

        // Two seconds of looper time must produce a position broadcast for track 0's URI with a
        // position of at least 1000 ms.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent position = lastOf("POSITION_CHANGED");
        assertEquals(playlist.getUri(0), position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", 0) >= 1000);

        command("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.state);

        command("NEXT", -1);
        // NEXT moves from index 0 to 1, announces it in TRACK_CHANGED and keeps playing.
        assertEquals(1, lastOf("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        command("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    /**
     * Unlike states(), this returns only the most recent broadcast with exactly the given name, or
     * null.
     */
    private Intent lastOf(String name) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        command("PLAY", 2);
        // 61 s of looper time is expected to reach the end of track 2, the last track. With
        // ALL_TRACKS, playback wraps to index 0 and continues.
        ShadowLooper.idleMainLooper(61000, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        command("PLAY", 2);
        // With repeat OFF, the end of the last track stops the player and leaves the index at 2.
        ShadowLooper.idleMainLooper(61000, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void downloadAndPlayLoadsTheRequestedPlaylistFirst() throws Exception {
        // The server runs only while the podcast's playlist is expanded and saved; the later load
        // reads the saved JSON, not the feed.
        FeedServer server = FeedServer.start(new File("stubs/feeds"));
        try {
            // The podcast's playlist was expanded and saved earlier.
            Intent expand = PlaylistManagerTest.expandIntent(app);
            app.startService(expand);
            host.runStarted();
        } finally {
            server.stop();
        }
        // A playlist from another podcast is made current, so the PLAY below has to switch
        // playlists.
        Playlist other = new Playlist.PlaylistBuilder("Podcast_1585158217_35092a05c0/podcast_playlist_3", null)
                .addTracks(new String[] {"http://podcasts.example.com/x.mp3"}, new String[] {"X"}, new String[] {""}, new String[] {"file"})
                .build();
        service.setPlaylist(other);
        AudioService.onPlaylistLoaded(null); // no copy of the podcast's playlist is in hand from an earlier test

        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", "Podcast_1586457486_db7e2b23e7/podcast_playlist_5");
        // The extras name the playlist wanted, the prefix of its manager, a title to show, and a
        // PendingIntent that loads the saved JSON file.
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Podcast_1586457486_db7e2b23e7_PlaylistManager.getPrefix());
        play.putExtra(EXTRA + "TITLE", "Podcast 2, episode 2");
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Podcast_1586457486_db7e2b23e7_PlaylistManager.createLoadIntent(app, "Podcast_1586457486_db7e2b23e7_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Before the playlist loads, the player already shows the given title but stays stopped.
        assertEquals("Podcast 2, episode 2", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // runStarted runs the load service. Idling then delivers its result to the player, which
        // switches to the podcast's playlist and plays track 1.
        host.runStarted();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("Podcast_1586457486_db7e2b23e7/podcast_playlist_5", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Podcast 2, episode 2", service.getCurrentItem().title);
    }
}
