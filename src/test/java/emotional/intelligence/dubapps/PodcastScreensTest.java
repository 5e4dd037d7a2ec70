/*
 * Walks the app's screens from HomeActivity through AppHost, tapping and long-pressing entries by
 * their visible text and reading screenText. Each test checks what the player service and the
 * audio cache did in response. setUp copies each podcast folder from stubs/feeds into a temporary
 * directory, so a test can edit a feed without changing the originals. It then serves that copy
 * with FeedServer, clears the cache map and launches the home screen. The tests cover streaming
 * from a list, the repeat and shuffle buttons, refreshing an edited feed, episode info, play,
 * pause and seek on an episode screen, download-then-play, and a player that cannot be bound.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import stub.FeedServer;

/** The screens from the app's start: the podcast lists and the episode screens, as a user uses them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    private FeedServer server;
    private File feeds;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        feeds = Files.createTempDirectory("feeds").toFile();
        // Copies one level deep: each podcast folder and the files directly inside it, replacing
        // any file already there.
        for (File podcast : new File("stubs/feeds").listFiles()) {
            new File(feeds, podcast.getName()).mkdirs();
            for (File file : podcast.listFiles()) {
                Files.copy(file.toPath(), new File(feeds, podcast.getName() + "/" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = FeedServer.start(feeds);
        // Clears the cache map for this file name so no downloads from an earlier test carry over.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch(HomeActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Looks up the AudioService that the host runs each time, so every check sees the player's
     * current state.
     */
    private AudioService player() {
        return host.get(AudioService.class);
    }

    @Test
    public void homeOpensAPodcastThatListsItsEpisodes_streamPlaysOne() throws Exception {
        host.tap("Podcast 2");
        assertTrue(host.current instanceof Podcast_1586457486_db7e2b23e7);
        List<String> text = host.screenText();
        assertTrue(text.containsAll(List.of("Podcast 2, episode 1", "Podcast 2, episode 2", "Podcast 2, episode 3", "20:00")));

        host.longPress("Podcast 2, episode 2", "Stream");
        assertTrue(player().isPlaying());
        assertEquals("Podcast 2, episode 2", player().getCurrentItem().title);
        text = host.screenText();
        // In screenText, an episode row's playing state comes two entries after its title.
        assertEquals("Playing", text.get(text.indexOf("Podcast 2, episode 2") + 2));

        host.tap("Next");
        assertEquals("Podcast 2, episode 3", player().getCurrentItem().title);
        host.tap("Pause");
        assertTrue(player().isPaused());

        // Simulates the toolbar's home item; settle lets the navigation finish before the check.
        host.current.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        host.settle();
        assertTrue(host.current instanceof HomeActivity);
    }

    @Test
    public void theRepeatButtonCyclesOffOneAll_theShuffleButtonTogglesShuffle() throws Exception {
        host.tap("Podcast 1");
        host.longPress("Podcast 1, episode 1", "Stream");
        // Starting from off, the first three taps step through one episode, all episodes and off.
        // The fourth tap brings the playlist back to ONE_TRACK.
        for (String expected : new String[] {"Repeating the current episode", "Repeating all episodes", "Repeat is off"}) {
            host.tap("Repeat");
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        host.tap("Repeat");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);

        host.tap("Shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        host.tap("Shuffle");
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAgain_andKeepsTheLoadedEpisode() throws Exception {
        host.tap("Podcast 2");
        host.longPress("Podcast 2, episode 2", "Stream");
        host.tap("Pause");
        File feed = new File(feeds, "1586457486_db7e2b23e7/feed.xml");
        String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // Appends a fourth item before the channel closes. It reuses episode 3's enclosure URL, so
        // only the new title needs to appear.
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Podcast 2, episode 4</title>"
                + "<enclosure url=\"http://podcasts.example.com/1586457486_db7e2b23e7/episode3.mp3\" type=\"audio/mpeg\"/></item></channel>").getBytes("UTF-8"));
        host.menu("Refresh");
        List<String> text = host.screenText();
        assertTrue(text.contains("Podcast 2, episode 4"));
        // The refresh keeps the paused episode 2 at index 1 rather than resetting the player.
        assertEquals("Paused", text.get(text.indexOf("Podcast 2, episode 2") + 2));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTheEpisodesTitleAndDescription() throws Exception {
        host.tap("Podcast 2");
        assertTrue(host.longPressEntries("Podcast 2, episode 1").contains("Episode info"));
        host.longPress("Podcast 2, episode 1", "Episode info");
        // The description appears only after it loads, so the test waits for it before reading the
        // dialog.
        AppHost.waitFor(() -> host.screenText().contains("Sample episode 1 of podcast 2, served by the stub feed server."));
        List<String> text = host.screenText();
        assertTrue(text.contains("Episode info"));
        assertEquals("Podcast 2, episode 1", text.get(text.indexOf("Episode info") + 1));
        assertTrue(text.contains("Sample episode 1 of podcast 2, served by the stub feed server."));
    }

    @Test
    public void anEpisodePlaysPausesAndSeeks() throws Exception {
        host.tap("Podcast 1");
        host.tap("Podcast 1, episode 2");
        assertTrue(host.current instanceof Podcast_1585158217_35092a05c0_Episode);
        // The episode screen shows its position as "2 of 3", the episode's date and its title.
        assertTrue(host.screenText().containsAll(List.of("2 of 3", "Apr 13, 2020", "Podcast 1, episode 2")));

        host.tap("play");
        assertTrue(player().isPlaying());
        assertEquals("Podcast 1, episode 2", player().getCurrentItem().title);
        assertTrue(host.screenText().contains("Playing"));

        SeekBar seekBar = (SeekBar) host.current.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user dragged it to 30000 (fromUser true); after
        // idling, the player's position is at least that.
        org.robolectric.Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(player().getCurrentPosition() >= 30000);

        host.tap("pause");
        assertTrue(player().isPaused());
        assertTrue(host.screenText().contains("Paused"));
    }

    @Test
    public void downloadThenPlayDownloadsFirst_thenPlaysTheDownloadedCopy() throws Exception {
        // With DOWNLOAD_THEN_PLAY, the first play sends the episode to the FileDownloader and
        // leaves the player stopped. Once the file exists, the second play plays the cached copy.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("player_mode", PlayerMode.DOWNLOAD_THEN_PLAY.name()).commit();
        host.tap("Podcast 2");
        host.tap("Podcast 2, episode 3");
        host.tap("play");
        String url = "http://podcasts.example.com/1586457486_db7e2b23e7/episode3.mp3";
        assertTrue(player().isStopped());
        assertTrue(host.delivered.stream().anyMatch(i -> i.getComponent().getClassName().endsWith("FileDownloader")));
        assertTrue(new File(host.get(AudioCacheService.class).getFilePath(url)).exists());
        assertTrue(host.screenText().contains("Downloaded"));

        host.tap("play");
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingFromCache());
        assertEquals("Podcast 2, episode 3", player().getCurrentItem().title);
    }

    @Test
    public void theThirdPodcastListsOpensAndPlaysAnEpisode_andShowsItsInfo() throws Exception {
        host.tap("Podcast 3");
        assertTrue(host.current instanceof Podcast_1586941195_6663139647);
        host.longPress("Podcast 3, episode 3", "Episode info");
        AppHost.waitFor(() -> host.screenText().contains("Sample episode 3 of podcast 3, served by the stub feed server."));
        List<String> text = host.screenText();
        assertEquals("Podcast 3, episode 3", text.get(text.indexOf("Episode info") + 1));

        // The info dialog is dismissed so the next tap reaches the episode list beneath it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        host.tap("Podcast 3, episode 1");
        assertTrue(host.current instanceof Podcast_1586941195_6663139647_Episode);
        assertTrue(host.screenText().contains("1 of 3"));
        host.tap("play");
        assertTrue(player().isPlaying());
        // Playing from the third podcast's episode screen switches the player to that podcast's
        // playlist.
        assertEquals("Podcast_1586941195_6663139647/podcast_playlist_6", player().getPlaylist().id);
    }

    @Test
    public void withThePlayerUnboundPlayDoesNothing() throws Exception {
        // Binding for the START action is refused, and home is launched again so the new screens
        // run under that refusal.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("emotional.intelligence.dubapps.audio.action.START");
        host.launch(HomeActivity.class);
        host.tap("Podcast 1");
        host.longPress("Podcast 1, episode 1", "Stream");
        host.tap("Play");
        // With no bound player, tapping Play sends no PLAY intent, the player stays stopped, and
        // the list is still shown.
        assertTrue(host.delivered.stream().noneMatch(i -> "emotional.intelligence.dubapps.audio.action.PLAY".equals(i.getAction())));
        assertTrue(player().isStopped());
        assertTrue(host.screenText().contains("Podcast 1, episode 1"));
    }
}
