package emotional.intelligence.dubapps;

/**
 * Receives metadata for one audio item and hands it back to the activity.
 */
final class Podcast1586457486Db7e2b23e7Closure15 implements MetadataFetchTask.ResultListener {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7Closure15(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata) {
    Podcast_1586457486_db7e2b23e7.access$2700(this.activity, this.audioItem, metadata);
  }
  
  @Override
  public final void onError(String response, int code) {
    // For codes -3 and -1 the item's address is kept on the activity as known bad; other errors are dropped.
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = this.audioItem.uri; 
  }
}
