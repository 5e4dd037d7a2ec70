package emotional.intelligence.dubapps;

/**
 * Receives metadata for one audio item and hands it back to the activity.
 */
final class Podcast1586457486Db7e2b23e7MetadataListener implements MetadataFetchTask.ResultListener {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7MetadataListener(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  /**
   * The item is fixed at construction, so this result always goes with the item it was fetched
   * for, even if the activity has moved on to another one.
   */
  @Override
  public final void onMetadata(StreamMetadata metadata) {
    this.activity.startTrackInfo(this.audioItem, metadata);
  }
  
  @Override
  public final void onError(String response, int code) {
    // For a malformed page or a reply that is not a status page, the item's address is kept on the
    // activity as known bad; other errors are dropped.
    if (code == MetadataFetchTask.MALFORMED || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
      this.activity.lastBadHtml = this.audioItem.uri; 
  }
}
