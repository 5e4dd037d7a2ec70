package emotional.intelligence.dubapps;

/**
 * Told on the main thread when a track's tags were read; null when they could not be.
 */
public interface TrackInfoCallback {
    /**
     * Runs on the main thread, so it may update views directly.
     */
    void onTrackInfo(TrackInfo info);
}
