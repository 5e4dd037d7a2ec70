package emotional.intelligence.dubapps;

/**
 * Forwards fetched stream metadata for the captured item to the activity.
 */
final class Podcast15869411956663139647MetadataListener implements MetadataFetchTask.ResultListener {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647MetadataListener(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * The item captured at construction, not whichever item the activity holds now, is passed on
	 * with the metadata.
	 */
	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.activity.startTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(final String html, final int reason) {
		// Only a malformed page or a reply that is not a status page keeps the item's address as known
		// bad; other failures are ignored.
		if (reason == MetadataFetchTask.MALFORMED || reason == MetadataFetchTask.NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = item.uri;
		}
	}
}
