package emotional.intelligence.dubapps;

/**
 * Fills the activity's track info fields for one item and opens dialog 2 in place of dialog 3.
 */
final class Podcast1586457486Db7e2b23e7Closure16 implements TrackInfoCallback {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7Closure16(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Podcast_1586457486_db7e2b23e7.access$4700(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    // With no track info, artist, album and year are set to empty strings so stale values from an
    // earlier track are not shown.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Podcast_1586457486_db7e2b23e7.access$4500(this.activity);
    this.activity.trackInfoShowing = true;
    Podcast_1586457486_db7e2b23e7.access$4900(this.activity);
    this.activity.showDialog(2);
  }
}
