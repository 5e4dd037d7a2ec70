/*
 * Downloads an RSS feed on the service's worker thread and saves its items as rows of one channel.
 * onHandleIntent takes the address, channel id and media flag from the intent and announces the
 * start. fetch turns each item element into a ContentValues, and store updates or inserts those
 * rows and can delete the channel's rows the feed no longer has. The end is announced after
 * success and also after an I/O or parse error. The stopped flag is set on the main thread by
 * onDestroy and read on the worker thread; it ends parsing early and skips storing.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches an RSS feed on its worker thread and writes its items as rows of the feed's channel,
 * telling the screens when it starts and when it is done (also when it failed).
 */
public class RssService extends IntentService {

    /**
     * broadcast appends "FEED_STARTING" or "FEED_PROCESSED" to this to form the full action.
     */
    private static final String ACTION = "emotional.intelligence.dubapps.intent.action.";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean stopped;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onDestroy() {
        // Set before teardown so a running fetch stops at its next parser event and its partial
        // result is not stored.
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(String action, String url) {
        Intent intent = new Intent(ACTION + action);
        // Each category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT; setPackage keeps delivery within this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Becomes -1 when the intent carries no channel id; store still runs with that value.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean media = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        broadcast("FEED_STARTING", url);
        try {
            List<ContentValues> items = fetch(url, media);
            // A fetch cut short by onDestroy returns a partial list; storing it with removal on
            // would delete rows that are still in the feed.
            if (!stopped) {
                store(channelId, items, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        // Runs after a caught IOException or XmlPullParserException too, so screens see the feed
        // finish either way.
        broadcast("FEED_PROCESSED", url);
    }

    private List<ContentValues> fetch(String feedUrl, boolean media) throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            ContentValues item = null;
            // Stops at the end of the document or at the first event after the service is
            // destroyed.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !stopped; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    item = new ContentValues();
                    // Starts with an empty link so keyColumn can tell an item without a link
                    // element from one that has it.
                    item.put("link", "");
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("enclosure".equals(tag)) {
                        if (media) {
                            item.put("media_link", parser.getAttributeValue(null, "url"));
                        }
                    } else if ("title".equals(tag) || "link".equals(tag)) {
                        // nextText leaves the parser on the element's end tag, so the loop's next
                        // call moves past it.
                        item.put(tag, parser.nextText().trim());
                    } else if ("description".equals(tag)) {
                        String description = parser.nextText().trim();
                        item.put("description", description);
                        // Drops anything shaped like a tag: "<p>Hi <b>you</b></p>" becomes "Hi
                        // you".
                        item.put("summary", description.replaceAll("<[^>]*>", "").trim());
                    } else if ("pubDate".equals(tag)) {
                        item.put("pubdate", parser.nextText().trim());
                    } else if ("content:encoded".equals(tag)) {
                        item.put("content", parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                    // An item is only kept when its end tag is reached.
                    items.add(item);
                    item = null;
                }
            }
        } finally {
            // In finally so the connection is released even when reading or parsing throws.
            connection.disconnect();
        }
        return items;
    }

    /** The column an item is known by: its link where it has one, else its enclosure address, else its title. */
    private static String keyColumn(ContentValues item) {
        // Example: link "" with media_link "a.mp3" gives "media_link"; link "" with no media_link
        // gives "title".
        return !"".equals(item.getAsString("link")) ? "link" : item.getAsString("media_link") != null ? "media_link" : "title";
    }

    /** Updates the items the channel has by key (see keyColumn), adds the new ones, and drops the rest if asked. */
    private void store(long channelId, List<ContentValues> items, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        // Holds "column value" strings, so a link and a title with the same text do not count as
        // the same item.
        Set<String> keys = new HashSet<>();
        for (ContentValues item : items) {
            // Added so an insert stores the item under its channel.
            item.put("channel_id", channelId);
            String column = keyColumn(item);
            keys.add(column + " " + item.getAsString(column));
            // Tries an update first and inserts only when no row matched; a second feed item with
            // the same key updates the row the first one wrote.
            if (resolver.update(FeedContract.Items.CONTENT_URI, item, "channel_id = ? AND " + column + " = ?", new String[] {channel, item.getAsString(column)}) == 0) {
                resolver.insert(FeedContract.Items.CONTENT_URI, item);
            }
        }
        if (removeItemsNotInFeed) {
            try (Cursor known = resolver.query(FeedContract.Items.CONTENT_URI, new String[] {"_id", "link", "media_link", "title"},
                    "channel_id = ?", new String[] {channel}, null)) {
                // The query can return null, which the null check turns into a loop that does
                // nothing.
                while (known != null && known.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(known, row);
                    // The stored row's key is built with the same rule as the feed items', so both
                    // sides compare in the same form.
                    if (!keys.contains(keyColumn(row) + " " + row.getAsString(keyColumn(row)))) {
                        // Column 0 is "_id", the first column of the projection.
                        resolver.delete(FeedContract.Items.CONTENT_URI, "_id = ?", new String[] {known.getString(0)});
                    }
                }
            }
        }
    }
}
