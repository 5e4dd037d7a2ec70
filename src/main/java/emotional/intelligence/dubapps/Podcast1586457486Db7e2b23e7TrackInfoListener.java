/*
 * Track info callback that does the same dialog swap as the fallback runnable, except that artist,
 * album and year are taken from the delivered track info when one arrives.
 */
package emotional.intelligence.dubapps;

/**
 * Fills the activity's track info fields for one item and opens the track info dialog in place of
 * the "getting track info" dialog.
 */
final class Podcast1586457486Db7e2b23e7TrackInfoListener implements TrackInfoCallback {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7TrackInfoListener(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(Podcast_1586457486_db7e2b23e7.DIALOG_GET_TRACK_INFO);
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null track info leaves artist, album and year empty, which gives the same fields as the
    // fallback runnable.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    // Shoutcast text is blank on both paths, because the track info supplies no value for it here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    this.activity.pendingAudioItem = null;
    this.activity.showDialog(Podcast_1586457486_db7e2b23e7.DIALOG_TRACK_INFO);
  }
}
