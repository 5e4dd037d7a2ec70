/*
 * Reads a remote media file's tags off the main thread with MediaMetadataRetriever. It then hands
 * AssetInfoTask.deliver either what AssetInfoTask.read returned or the RuntimeException that was
 * thrown, together with both listener fields; the constructor used sets only one of them.
 */
package emotional.intelligence.dubapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote media file.
 */
public class HtmlInfoTask extends PendingInfoTask<String> {

    private final TrackInfoCallback callback;

    public HtmlInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    public HtmlInfoTask(MetadataCallbacks callbacks) {
        super(callbacks);
        this.callback = null;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is freed even when the
                // source cannot be opened.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        AssetInfoTask.deliver(result, callback, callbacks);
    }
}
