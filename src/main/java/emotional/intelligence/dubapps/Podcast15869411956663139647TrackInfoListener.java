/*
 * Serves as the callback for a track info lookup started from the podcast activity. When the
 * result arrives, it clears the activity's pending task and pending item and copies the title and
 * description from the item. It copies album, year and artist from the result and resets the
 * scroll position before opening the dialog.
 */
package emotional.intelligence.dubapps;

/**
 * Fills the activity's track info fields from the loaded info and shows the track info dialog,
 * closing the "getting track info" dialog first.
 */
final class Podcast15869411956663139647TrackInfoListener implements TrackInfoCallback {
	
	final Podcast_1586941195_6663139647 activity;
	final AudioItem item;
	Podcast15869411956663139647TrackInfoListener(Podcast_1586941195_6663139647 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(Podcast_1586941195_6663139647.DIALOG_GET_TRACK_INFO);
		this.activity.pendingTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
			this.activity.trackInfoArtist = trackInfo.artist;
		} else {
			// A null result still opens the dialog, with artist, album and year left blank, so the
			// item's title and description are always shown.
			this.activity.trackInfoArtist = this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.trackInfoShowing = true;
		this.activity.pendingAudioItem = null;
		this.activity.showDialog(Podcast_1586941195_6663139647.DIALOG_TRACK_INFO);
	}
}
