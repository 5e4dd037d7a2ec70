package emotional.intelligence.dubapps;

import android.os.AsyncTask;

/**
 * A track-info fetch a screen keeps so it can cancel it. A screen that asked with MetadataCallbacks
 * is told of the cancel.
 */
public abstract class PendingInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Told how the fetch ended; null when the screen asked with another listener. */
    protected final MetadataCallbacks callbacks;

    protected PendingInfoTask(MetadataCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * AsyncTask calls this after cancel() in place of onPostExecute; screens using another
     * listener hear nothing.
     */
    @Override
    protected void onCancelled(Object result) {
        if (callbacks != null) {
            callbacks.onCancelled();
        }
    }
}
