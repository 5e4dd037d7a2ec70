package emotional.intelligence.dubapps;

/**
 * A live stream server's status, as its Shoutcast 7.html page gives it.
 */
public class StreamMetadata {

    /**
     * All counts zero, status zero and an empty title.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** Non-zero when the stream is up. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The shared "nothing known" value; compared by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /** Reads "current,status,peak,max,unique,bitrate,title" (the title may hold commas); null if malformed. */
    static StreamMetadata parse(String fields) {
        // A limit of 7 keeps commas in the title, e.g. "3,1,10,100,5,128,Song, Live" gives the
        // title "Song, Live".
        String[] parts = fields.split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = parts[6].trim();
        return metadata;
    }
}
