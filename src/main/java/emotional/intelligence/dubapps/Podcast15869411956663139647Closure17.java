package emotional.intelligence.dubapps;

/**
 * Fallback that shows dialog 2 with only the item's title and description when no track info is
 * available.
 */
final class Podcast15869411956663139647Closure17 implements Runnable {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647Closure17(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Podcast_1586941195_6663139647.access$4700(this.activity);
		Podcast_1586941195_6663139647.access$4900(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Blanked so values from an earlier item are not shown.
		this.activity.trackInfoArtist = this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Podcast_1586941195_6663139647.access$4500(this.activity);
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(2);
	}
}
