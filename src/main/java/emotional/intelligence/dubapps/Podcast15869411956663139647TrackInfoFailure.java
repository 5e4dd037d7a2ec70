package emotional.intelligence.dubapps;

import android.widget.Toast;

/**
 * Closes the "getting track info" dialog and tells the user track info could not be fetched.
 */
final class Podcast15869411956663139647TrackInfoFailure implements Runnable {
	final Podcast_1586941195_6663139647 activity;
	Podcast15869411956663139647TrackInfoFailure(Podcast_1586941195_6663139647 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Only the progress dialog is closed. pendingTask and pendingAudioItem keep their values.
		this.activity.removeDialog(Podcast_1586941195_6663139647.DIALOG_GET_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
