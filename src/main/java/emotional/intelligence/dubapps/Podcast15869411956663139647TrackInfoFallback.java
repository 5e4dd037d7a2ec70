package emotional.intelligence.dubapps;

/**
 * Fallback that shows the track info dialog with only the item's title and description when no
 * track info is available.
 */
final class Podcast15869411956663139647TrackInfoFallback implements Runnable {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647TrackInfoFallback(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(Podcast_1586941195_6663139647.DIALOG_GET_TRACK_INFO);
		// Unlike the track info listener, this clears the pending item before the fields are
		// filled.
		this.activity.pendingTask = null;
		this.activity.pendingAudioItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// Blanked so values from an earlier item are not shown.
		this.activity.trackInfoArtist = this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Reset to 0 so the dialog opens at the top, not at an earlier item's position.
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoShowing = true;
		this.activity.showDialog(Podcast_1586941195_6663139647.DIALOG_TRACK_INFO);
	}
}
