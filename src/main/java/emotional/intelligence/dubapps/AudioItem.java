package emotional.intelligence.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a path relative to the playlist's folder), a local
 * file, a remote file (an episode that can be downloaded) or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track type name in the *_track_types arrays stands for.
     */
    public enum StreamType {
        FILE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** A podcast feed is fetched at run time and expands into its episodes. */
        public boolean isExpandable() {
            return this == PODCAST;
        }

        static StreamType parse(String name) {
            for (StreamType type : values()) {
                // Case and outer spaces are ignored; null is compared as the empty name.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            // Unknown or missing names fall back to FILE.
            return FILE;
        }
    }

    /**
     * A shared instance whose fields are public; changing them changes what none() returns
     * everywhere.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", StreamType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public String subtitle;
    public String lengthText;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType streamType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** The item that stands for "no current item". */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // For example "/sdcard/a.mp3" or "file:/sdcard/a.mp3".
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A bundled asset, addressed relative to its playlist's folder. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !isRemote() && !isLocalFile() && !uri.contains("://");
    }

    /** The same track: same address and title. */
    public boolean isSameAs(AudioItem other) {
        // Other fields such as duration or artist are not compared.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeString(subtitle);
        out.writeString(lengthText);
        out.writeInt(duration);
        // The field order here must match createFromParcel exactly.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings written are uri, title and description, in constructor
            // order. FILE is a placeholder that is replaced below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.date = in.readString();
            item.subtitle = in.readString();
            item.lengthText = in.readString();
            item.duration = in.readInt();
            // valueOf needs the exact name that name() wrote.
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
