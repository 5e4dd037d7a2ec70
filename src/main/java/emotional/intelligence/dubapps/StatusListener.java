package emotional.intelligence.dubapps;

/**
 * Told when the cache state of a media address changes.
 */
public interface StatusListener {
    /**
     * Receives the media address as filename, with its new state.
     */
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
