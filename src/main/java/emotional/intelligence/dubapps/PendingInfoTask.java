package emotional.intelligence.dubapps;

import android.os.AsyncTask;

/**
 * A track-info fetch a screen keeps so it can cancel it.
 */
public abstract class PendingInfoTask<P> extends AsyncTask<P, Void, Object> {
}
