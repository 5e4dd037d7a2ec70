package emotional.intelligence.dubapps;

/**
 * Fills the activity's track info fields from the loaded info and shows dialog 2, closing dialog 3
 * first.
 */
final class Podcast15869411956663139647Closure16 implements TrackInfoCallback {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647Closure16(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Podcast_1586941195_6663139647.access$4700(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are blanked so values from an earlier item do
		// not show.
		if (trackInfo != null) {
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
			this.activity.trackInfoArtist = trackInfo.artist;
		} else {
			this.activity.trackInfoArtist = this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Podcast_1586941195_6663139647.access$4500(this.activity);
		this.activity.trackInfoShowing = true;
		Podcast_1586941195_6663139647.access$4900(this.activity);
		this.activity.showDialog(2);
	}
}
