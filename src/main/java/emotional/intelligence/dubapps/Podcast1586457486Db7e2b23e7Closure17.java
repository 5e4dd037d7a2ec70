package emotional.intelligence.dubapps;

/**
 * Fallback that shows the track info dialog with only the item's own title and description,
 * leaving the other fields empty.
 */
final class Podcast1586457486Db7e2b23e7Closure17 implements Runnable {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7Closure17(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  public final void run() {
    this.activity.removeDialog(3);
    Podcast_1586457486_db7e2b23e7.access$4700(this.activity);
    // Here access$4900 runs before the fields are filled, unlike the track info callback, which
    // calls it after.
    Podcast_1586457486_db7e2b23e7.access$4900(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Podcast_1586457486_db7e2b23e7.access$4500(this.activity);
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
  }
}
