/*
 * Holds an ordered list of AudioItems with a cursor, a playback state, repeat and shuffle modes,
 * and descriptive fields copied from a PlaylistBuilder. The builder turns resource arrays into
 * tracks, fetching podcast feeds and expanding them into their episodes, and build copies its
 * fields into a new Playlist with no current track. PlaylistLoader saves a playlist through toJson
 * and restores it through fromJson, along with a timestamp of the write. next and previous move
 * the cursor according to the modes; every index lookup is bounds-checked, and -1 stands for no
 * track.
 */
package emotional.intelligence.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index), the player's state and the repeat
 * and shuffle modes. Its identity is its id, "<screen>/<playlist name>".
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum TriggerType { MANUAL, AUTOMATIC }

    /** Why the cursor moves on: the user asked, or the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    /** Class name of the screen that shows one track of this playlist. */
    public String ownerClassName;
    /** The first part of the id; a screen whose class name contains it owns the playlist. */
    public String ownerTag;
    /**
     * The list adapter shows this on the current row; toJson does not save it, so a loaded
     * playlist starts Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public String title, subtitle, description, metadata;
    public String author, imageUrl, link;
    public String artistName, downloadLocation, baseUri, trackTypeName;
    public String pageUrl, sourceUrl, coverUrl;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps the cursor either at -1 or at a valid
     * index.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the cursor: with 3 tracks, both 3 and -5 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps "no track" from counting as current when the cursor is also -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches no playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        // Sizes are compared first so the loop below stays within both lists.
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries without a uri are skipped. The first match wins, so duplicate uris resolve
            // to the lowest index, and a null argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Moves the cursor back one track; with repeat ALL_TRACKS the first wraps to the last. */
    public int previous() {
        // An empty list leaves the cursor as it is.
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Moves the cursor on and returns the new index, or -1 when there is no next track (the cursor
     * then stays). At the end of a track (AUTOMATIC) repeat ONE_TRACK keeps the track; past the last
     * track only repeat ALL_TRACKS wraps to the first. Shuffle picks another track at random.
     */
    public int next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return -1;
        }
        // A manual skip still moves on under ONE_TRACK, and with no current track there is nothing
        // to repeat.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int next;
        // Shuffle needs at least two tracks; with one, it falls through to the sequential step.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Drawing from size - 1 values and shifting those at or above the current index up by
            // one leaves out the current track and keeps the rest equally likely. With 4 tracks
            // and current 1, draws of 0, 1 and 2 become 0, 2 and 3. With no current track every
            // draw is shifted, giving 1 to size - 1.
            next = random.nextInt(items.size() - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else {
            next = currentIndex + 1;
        }
        // Only the sequential step can reach the size, since a shuffle pick is at most size - 1.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // The cursor is left unchanged.
                return -1;
            }
            next = 0;
        }
        currentIndex = next;
        return currentIndex;
    }

    /**
     * Whether the playlist whose tracks the arrays give must be expanded at run time: one of its
     * entries is a podcast feed with an address.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        // Only pairs present in both arrays are checked, and an entry with a blank address does
        // not count.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.StreamType.parse(types[i]).isExpandable() && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; the comparisons need nothing set up. */
    public static void prepare() {
    }

    JSONObject toJson() throws JSONException {
        // Android's JSONObject drops a key whose value is null, so unset fields are left out and
        // come back as null through optString in fromJson.
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("ownerTag", ownerTag)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex)
                .put("title", title).put("subtitle", subtitle).put("description", description)
                .put("metadata", metadata).put("author", author).put("imageUrl", imageUrl).put("link", link)
                .put("artistName", artistName).put("downloadLocation", downloadLocation)
                .put("baseUri", baseUri).put("trackTypeName", trackTypeName)
                .put("pageUrl", pageUrl).put("sourceUrl", sourceUrl).put("coverUrl", coverUrl);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            // streamType is stored by its enum name and parsed back with valueOf, so a renamed
            // constant no longer loads.
            array.put(new JSONObject()
                    .put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("date", item.date)
                    .put("subtitle", item.subtitle).put("lengthText", item.lengthText)
                    .put("duration", item.duration).put("streamType", item.streamType.name()));
        }
        return json.put("items", array);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // The null fallback makes a missing key read as null rather than as an empty string.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.ownerTag = json.optString("ownerTag", null);
        // Both modes are required: a missing key throws JSONException, and the stored text must be
        // a constant name.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.title = json.optString("title", null);
        playlist.subtitle = json.optString("subtitle", null);
        playlist.description = json.optString("description", null);
        playlist.metadata = json.optString("metadata", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.artistName = json.optString("artistName", null);
        playlist.downloadLocation = json.optString("downloadLocation", null);
        playlist.baseUri = json.optString("baseUri", null);
        playlist.trackTypeName = json.optString("trackTypeName", null);
        playlist.pageUrl = json.optString("pageUrl", null);
        playlist.sourceUrl = json.optString("sourceUrl", null);
        playlist.coverUrl = json.optString("coverUrl", null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Each item needs a uri and a streamType; its other fields are optional.
            AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                    o.optString("description", null), AudioItem.StreamType.valueOf(o.getString("streamType")));
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.date = o.optString("date", null);
            item.subtitle = o.optString("subtitle", null);
            item.lengthText = o.optString("lengthText", null);
            // A missing duration reads as 0, which the list shows as no length.
            item.duration = o.optInt("duration", 0);
            playlist.items.add(item);
        }
        // Set after the items are added, because setCurrentIndex checks against the item count; a
        // saved index beyond the list becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from track arrays. A podcast feed entry is fetched and replaced by its
     * episodes; that may take long, so it runs off the main thread and can be cancelled.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks runs. FAILED makes build return null, and CANCELLED makes
         * addTracks stop and ignore further calls.
         */
        private enum BuildState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id;
        public String name;
        public String folder;
        public TriggerType triggerType = TriggerType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        public String title, subtitle, description, metadata;
        public String author, imageUrl, link;
        public String artistName, downloadLocation, baseUri, trackTypeName;
        public String pageUrl, sourceUrl, coverUrl;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the running loops.
         */
        private volatile BuildState state = BuildState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read by position: entry i of each describes the same track.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once the builder is cancelled, further tracks are ignored.
            if (state == BuildState.CANCELLED) {
                return this;
            }
            state = BuildState.RUNNING;
            // Stops at the first cancel or failed feed, so later entries are not added. Titles and
            // descriptions may be shorter than files, and missing ones become empty strings.
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.StreamType type = AudioItem.StreamType.parse(i < trackTypes.length ? trackTypes[i] : null);
                if (type.isExpandable()) {
                    try {
                        // A feed entry's own title and description are not used; each episode
                        // brings its own from the feed.
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = BuildState.FAILED;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            // Only a run that was neither cancelled nor failed is marked DONE.
            if (state == BuildState.RUNNING) {
                state = BuildState.DONE;
            }
            return this;
        }

        /** Fetches a podcast feed and adds each RSS item that has an enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // Any status other than 200 fails the feed, even when a body could be opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed names such as itunes:duration come back as the
                // literal tag name that readItemField matches.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                // Cancel is checked at each parser event, so a large feed can be given up part
                // way; episodes already added stay.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Tags outside an item, such as the channel's own title, are ignored
                        // because item is null there.
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, "", "", AudioItem.StreamType.FILE);
                        } else if (item != null && "enclosure".equals(tag)) {
                            // If an item has several enclosures, the last url read wins.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item != null) {
                            readItemField(parser, tag, item);
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Items with no enclosure url are dropped.
                        if (item != null && item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
            switch (tag) {
                case "title":
                    // nextText reads up to the element's end tag, so the parser carries on after
                    // it.
                    item.title = parser.nextText().trim();
                    break;
                case "description":
                    item.description = parser.nextText().trim();
                    break;
                case "pubDate":
                    item.date = parser.nextText().trim();
                    break;
                case "itunes:subtitle":
                    item.subtitle = parser.nextText().trim();
                    break;
                case "itunes:duration":
                    item.lengthText = parser.nextText().trim();
                    item.duration = parseDuration(item.lengthText);
                    break;
                default:
                    break;
            }
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when it cannot be read. */
        static int parseDuration(String text) {
            // Each colon-separated part is added after the running total is multiplied by 60:
            // "1:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723, and "90" gives 90. An empty string or
            // any non-numeric part returns 0.
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** The playlist, or null when a feed could not be fetched or read. */
        public Playlist build() {
            // A cancelled builder still builds, using the tracks added before the cancel.
            if (state == BuildState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // id and folder each fall back on the other, so setting one of them is enough.
            playlist.id = id != null ? id : folder;
            playlist.folder = folder != null ? folder : id;
            playlist.name = name;
            playlist.ownerClassName = detailActivityClassName;
            // Takes the part before the first slash: an id of "Screen/Talks" gives "Screen", and
            // an id without a slash gives the whole id.
            playlist.ownerTag = playlist.id == null ? null : playlist.id.split("/")[0];
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.metadata = metadata;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.artistName = artistName;
            playlist.downloadLocation = downloadLocation;
            playlist.baseUri = baseUri;
            playlist.trackTypeName = trackTypeName;
            playlist.pageUrl = pageUrl;
            playlist.sourceUrl = sourceUrl;
            playlist.coverUrl = coverUrl;
            // The playlist gets its own list holding the same AudioItem objects, and its cursor
            // starts at -1.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's internal storage, and loads it back in two steps: load
     * reads the file and its timestamp, read makes the playlist.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED; load checks it between
         * reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was written, in ms since the epoch. */
        public long timestamp;

        /**
         * Only write uses it, so a loader made without a playlist can only load.
         */
        private final Playlist playlist;
        /**
         * Set by load and used by read, so read must follow a load that completed.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, unreadable content IOException. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // A cancel returns without parsing and leaves the earlier json and timestamp
                    // untouched.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    content.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(content.toString(StandardCharsets.UTF_8.name()));
                // A file without a timestamp fails in the same way as unparsable content.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                // Errors while making the playlist are rethrown as IOException and mark the loader
                // FAILED.
                Playlist loaded = fromJson(json);
                state = LoadState.DONE;
                return loaded;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name and keeps the file private to
            // the app.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                // The timestamp is added to the playlist's JSON so that load can read it back; the
                // same value stays in the field.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
