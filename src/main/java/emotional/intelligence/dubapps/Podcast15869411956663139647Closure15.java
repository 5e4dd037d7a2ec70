package emotional.intelligence.dubapps;

/**
 * Forwards fetched stream metadata for the captured item to the activity.
 */
final class Podcast15869411956663139647Closure15 implements MetadataFetchTask.ResultListener {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647Closure15(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Podcast_1586941195_6663139647.access$2700(this.activity, this.item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int reason) {
		// Only failure reasons -3 and -1 keep the item's address as known bad; other failures are ignored.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = item.uri;
		}
	}
}
