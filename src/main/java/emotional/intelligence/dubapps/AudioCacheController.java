package emotional.intelligence.dubapps;

/**
 * What a track list reads from the download cache: an episode's resume position and cache state.
 */
public interface AudioCacheController {
    /**
     * url is the episode's media address, the key the cache uses.
     */
    int getProgress(String url);

    CacheItem.CacheState getStatus(String url);
}
