package emotional.intelligence.dubapps;

/**
 * Told how a track-info fetch ended.
 */
public interface MetadataCallbacks {
    void onFetchComplete(StreamMetadata metadata);

    /**
     * AsyncTask calls this in place of onPostExecute, so a cancelled fetch reports neither success
     * nor error.
     */
    void onCancelled();

    void onError(Exception e);
}
