package emotional.intelligence.dubapps;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and shows a long toast when track info cannot be fetched.
 */
final class Podcast1586457486Db7e2b23e7TrackInfoFailure implements Runnable {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  Podcast1586457486Db7e2b23e7TrackInfoFailure(Podcast_1586457486_db7e2b23e7 activity) {
    this.activity = activity;
  }
  
  /**
   * Only the progress dialog is closed. The activity's pending task and pending item are left as
   * they are, unlike in the fallback and the track info listener.
   */
  public final void run() {
    this.activity.removeDialog(Podcast_1586457486_db7e2b23e7.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
