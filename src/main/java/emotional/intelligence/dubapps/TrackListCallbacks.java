package emotional.intelligence.dubapps;

import android.view.ContextMenu;

/**
 * What a track list tells its screen: a row tapped, and a row's long-press menu to fill.
 */
public class TrackListCallbacks {

    public interface TrackClickListener {
        /**
         * position is the row's place in the track list.
         */
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }
}
