package emotional.intelligence.dubapps;

import android.net.Uri;

/**
 * The feed provider's tables: channels (one a feed) and their items.
 */
public final class FeedContract {

    /**
     * Both content uris below, and FeedProvider's matcher and MIME types, are built from this
     * authority.
     */
    public static final String AUTHORITY = "emotional.intelligence.dubapps.feeds";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
