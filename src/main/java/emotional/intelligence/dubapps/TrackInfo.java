/*
 * Plain holder of a track's artist, album and year tags.
 */
package emotional.intelligence.dubapps;

/**
 * A track's tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
