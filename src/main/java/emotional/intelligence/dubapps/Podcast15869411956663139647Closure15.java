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
	public final void onMetadataFetched(final StreamMetadata metadata) {
		Podcast_1586941195_6663139647.access$2700(this.activity, this.item, metadata);
	}
	
	@Override
	public final void onFetchFailed(final String html, final int reason) {
		// Only failure reasons -3 and -1 keep the returned html; other failures are ignored.
		if (reason == -3 || reason == -1) {
			activity.lastBadHtml = html;
		}
	}
}
