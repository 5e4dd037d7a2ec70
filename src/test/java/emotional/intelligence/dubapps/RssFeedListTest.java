/*
 * Runs a minimal RSSActivityBase screen under Robolectric against feeds that the stub FeedServer
 * serves from a temporary folder. setUp writes two feeds and points the static FeedScreen.url at
 * the news one. The news feed is a stored feed with a link-less "Bonus" item appended, and the
 * sport feed is a renamed copy. The single test drives the screen through AppHost: it waits for
 * the list, opens and leaves a second screen on the sport feed, appends another item and
 * refreshes, then taps a row and checks the browser intent. Each step relies on the screen state
 * the previous one left, so their order matters.
 */
package emotional.intelligence.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stub.FeedServer;

/** A feed-list screen on RSSActivityBase: lists a feed's items, refreshes, opens a link. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedListTest {

    /** The shortest feed-list screen: a feed, links opened in the browser. */
    public static class FeedScreen extends RSSActivityBase {
        /**
         * Static because the framework, not the test, creates the activity, so the test sets it
         * before each launch.
         */
        static String url;

        @Override protected ItemClickAction getItemClickAction() { return ItemClickAction.OPEN_LINK_IN_BROWSER; }
        @Override protected String getFeedUrl() { return url; }
        @Override protected boolean isMediaSupported() { return true; }
        @Override protected String getActivityType() { return "Feed"; }
        @Override protected String getActivityTitle() { return "Feed"; }
        @Override protected void onRefreshStopped() { }
        @Override protected void onRefreshStarted() { }
        @Override protected Class<?> getDetailActivityClass() { return HomeActivity.class; }
        @Override protected Intent getUpIntent() { return new Intent(this, HomeActivity.class); }
        @Override protected int getThemeResourceId() { return R.style.AppTheme; }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }
    }

    private FeedServer server;
    private File feed;

    @Before
    public void setUp() throws Exception {
        // The test's URLs map a path under podcasts.example.com to the same path under this root,
        // so /news/feed.xml is served from root/news/feed.xml.
        File root = Files.createTempDirectory("feeds").toFile();
        feed = new File(root, "news/feed.xml");
        feed.getParentFile().mkdirs();
        // Podcast feeds often give an item an enclosure and no link.
        String xml = new String(Files.readAllBytes(new File("stubs/feeds/1585158217_35092a05c0/feed.xml").toPath()), "UTF-8");
        // Inserts, just before the channel closes, an item whose only address is its enclosure;
        // the test later expects it listed exactly once as "Bonus".
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Bonus</title><enclosure url=\"http://podcasts.example.com/news/bonus.mp3\"/></item></channel>").getBytes("UTF-8"));
        new File(root, "sport").mkdirs();
        // Same XML with "Podcast 1" renamed, so its rows read "Sport, episode 1" and can't be
        // mistaken for the news feed's rows.
        Files.write(new File(root, "sport/feed.xml").toPath(), xml.replace("Podcast 1", "Sport").getBytes("UTF-8"));
        // Started only after both files are written, so the first fetch already sees them.
        server = FeedServer.start(root);
        FeedScreen.url = "http://podcasts.example.com/news/feed.xml";
    }

    @After
    public void tearDown() {
        // As an @After method it runs even when the test fails, so each test's server is stopped.
        server.stop();
    }

    @Test
    public void listsTheFeed_refreshFetchesAgain_aRowOpensItsLink() throws Exception {
        AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        host.launch(FeedScreen.class);
        // Waits on "Bonus", the item appended last, before checking that all four rows are there.
        AppHost.waitFor(() -> host.screenText().contains("Bonus"));
        assertTrue(host.screenText().containsAll(java.util.List.of("Podcast 1, episode 1", "Podcast 1, episode 2", "Podcast 1, episode 3", "Bonus")));

        // A second feed screen opened and left again leaves this one its own feed.
        FeedScreen.url = "http://podcasts.example.com/sport/feed.xml";
        host.launch(FeedScreen.class);
        AppHost.waitFor(() -> host.screenText().contains("Sport, episode 1"));
        host.back();

        // Items without a link are told apart by their enclosure, else by their title.
        String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Late news</title></item></channel>").getBytes("UTF-8"));
        // FeedScreen.url still names the sport feed here, so "Late news" shows only if this screen
        // refetches the news URL it was opened with.
        host.menu("Refresh");
        AppHost.waitFor(() -> host.screenText().contains("Late news"));
        // Exactly one "Bonus" after the refresh: the refetched feed must be merged by item
        // identity, not appended again in full, which would show it twice.
        assertEquals(1, java.util.Collections.frequency(host.screenText(), "Bonus"));
        assertEquals(1, java.util.Collections.frequency(host.screenText(), "Late news"));

        host.tap("Podcast 1, episode 2");
        // The last started intent is the one the tap produced.
        Intent opened = host.startedActivities.get(host.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The address comes from the copied feed's item link, not from the tapped row's text.
        assertEquals("http://podcasts.example.com/1585158217_35092a05c0/episode2.html", opened.getDataString());
    }
}
