package emotional.intelligence.dubapps;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Podcast15869411956663139647Closure18 implements Runnable {
	final Podcast_1586941195_6663139647 activity;
	Podcast15869411956663139647Closure18(Podcast_1586941195_6663139647 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
