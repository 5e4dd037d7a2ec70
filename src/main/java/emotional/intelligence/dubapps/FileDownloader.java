/*
 * Runs each download request on the IntentService's single worker thread, one at a time. The URL
 * is fetched over HTTP and checked for status 200 and an allowed content type. The body is
 * streamed into a .part file beside the target, then renamed into place when complete. Each step
 * goes out as a local broadcast carrying the request's extras, so receivers can tell which
 * download it concerns. Cancels are recorded on the main thread into a map shared with the worker,
 * which checks it before starting and between chunks.
 */
package emotional.intelligence.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request, on its worker thread, and reports each step by local broadcast.
 * A CANCEL is taken at once in onStartCommand: it stops the running download of that address and
 * any queued request for it made before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "emotional.intelligence.dubapps.extra.";
    private static final String BROADCAST = "emotional.intelligence.dubapps.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "emotional.intelligence.dubapps.FileDownloader.action.CANCEL";

    /** When each address was last cancelled. */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request. The cancel intent itself still goes into
        // the queue and is ignored there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long requestedAt) {
        Long cancelled = cancelledAt.get(url);
        // A request is cancelled only by a cancel stamped no earlier than it was made. Example: a
        // request at 1000 and a cancel at 1500 means it is cancelled, while a new request at 2000
        // proceeds. A request without TIMESTAMP counts as made at 0, so any recorded cancel of its
        // URL stops it.
        return cancelled != null && cancelled >= requestedAt;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long requestedAt = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (isCancelled(url, requestedAt)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", request, "HTTP " + code);
                return;
            }
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
            // missing type becomes empty.
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", request, "Unacceptable content type " + type);
                return;
            }
            broadcast("DOWNLOADING", request, null);
            // This is -1 when the server sends no length, and receivers get it unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (isCancelled(url, requestedAt)) {
                        // The stream is closed before the partial file is deleted;
                        // try-with-resources closes it again on return.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", request, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 250 ms. lastProgress starts at 0, so the
                    // first chunk always reports.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = new Intent(request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress, null);
                    }
                }
            }
            // Writing to .part keeps an incomplete file from ever appearing at the target path. A
            // failed rename becomes an IOException, so the catch below deletes the part file and
            // reports ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", request, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
