/*
 * Fetches the status page at the root of a stream's host off the main thread, keeps only the text
 * inside its body with all tags removed, and parses that into StreamMetadata. doInBackground
 * returns the metadata or an exception, and leaves the reply and an error code in fields that
 * onPostExecute reads afterwards. Results go to the ResultListener when one was given, otherwise
 * to the base class's MetadataCallbacks.
 */
package emotional.intelligence.dubapps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, <stream base>/7.html, and reads its fields.
 */
public class MetadataFetchTask extends PendingInfoTask<String> {

    /** The reply is not a status page. */
    static final int NOT_A_STATUS_PAGE = -1;
    /** The page could not be fetched. */
    static final int UNREACHABLE = -2;
    /** The page's fields are malformed. */
    static final int MALFORMED = -3;

    public interface ResultListener {
        void onMetadata(StreamMetadata metadata);

        /** The reply body is given for NOT_A_STATUS_PAGE and MALFORMED. */
        void onError(String response, int code);
    }

    private final ResultListener listener;
    private String response;
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        super(null);
        this.listener = listener;
    }

    public MetadataFetchTask(MetadataCallbacks callbacks) {
        super(callbacks);
        this.listener = null;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // The leading slash makes the page resolve at the host's root and replaces any path
            // the stream address has, so a stream at /live on port 8000 gives /7.html on port
            // 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel stops reading early, and the partial body is still parsed.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                response = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return e;
        }
        String lower = response.toLowerCase();
        int bodyStart = lower.indexOf("<body>");
        int bodyEnd = lower.indexOf("</body>");
        // Tags are looked up in a lower-cased copy so that <BODY> matches too; a missing tag, or a
        // closing tag before the opening one, means the reply is no status page.
        if (bodyStart < 0 || bodyEnd < bodyStart) {
            errorCode = NOT_A_STATUS_PAGE;
            return new IOException("Not a status page");
        }
        // Adding 6 skips the six characters of the opening tag.
        StreamMetadata metadata = StreamMetadata.parse(response.substring(bodyStart + 6, bodyEnd).replaceAll("<[^>]*>", ""));
        if (metadata == null) {
            errorCode = MALFORMED;
            return new IOException("Malformed status page");
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            if (listener != null) {
                listener.onMetadata((StreamMetadata) result);
            } else {
                callbacks.onFetchComplete((StreamMetadata) result);
            }
        } else if (listener != null) {
            // An unreachable page has no body to show, so null is passed instead of the reply.
            listener.onError(errorCode == UNREACHABLE ? null : response, errorCode);
            // The screen still shows what it knows of the track.
            listener.onMetadata(StreamMetadata.empty());
        } else {
            callbacks.onError((Exception) result);
        }
    }
}
