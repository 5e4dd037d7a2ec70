package emotional.intelligence.dubapps;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast1586457486Db7e2b23e7Closure18 implements Runnable {
  final Podcast_1586457486_db7e2b23e7 activity;
  
  Podcast1586457486Db7e2b23e7Closure18(Podcast_1586457486_db7e2b23e7 activity) {
    this.activity = activity;
  }
  
  public final void run() {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
