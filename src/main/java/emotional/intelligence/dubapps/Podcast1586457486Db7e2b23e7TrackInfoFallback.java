/*
 * Runnable that swaps the activity's get-track-info dialog for the track info dialog without
 * fetched data: the title and description come from the audio item, every other text field is
 * blanked, and the pending task and item are cleared.
 */
package emotional.intelligence.dubapps;

final class Podcast1586457486Db7e2b23e7TrackInfoFallback implements Runnable {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  final AudioItem audioItem;
  
  Podcast1586457486Db7e2b23e7TrackInfoFallback(Podcast_1586457486_db7e2b23e7 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  public final void run() {
    this.activity.removeDialog(Podcast_1586457486_db7e2b23e7.DIALOG_GET_TRACK_INFO);
    this.activity.pendingTask = null;
    // Here the pending item is cleared before the fields are filled, unlike the track info
    // callback, which clears it after.
    this.activity.pendingAudioItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoShowing = true;
    // Every field is set before this call, because showDialog runs the activity's dialog creation
    // and preparation callbacks, which can read them.
    this.activity.showDialog(Podcast_1586457486_db7e2b23e7.DIALOG_TRACK_INFO);
  }
}
