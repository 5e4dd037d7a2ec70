/*
 * Reads the artist, album and year tags from an asset file descriptor and hands them to one of two
 * kinds of callback. doInBackground returns either the TrackInfo or the exception it caught, and
 * onPostExecute passes that object to deliver, which tells the two apart by type.
 */
package emotional.intelligence.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends PendingInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        super(null);
        this.callback = callback;
    }

    public AssetInfoTask(MetadataCallbacks callbacks) {
        super(callbacks);
        // callback stays null, which sends deliver to the MetadataCallbacks branches.
        this.callback = null;
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag the file lacks, so any of these fields may be null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /** Tags go to a TrackInfoCallback; MetadataCallbacks get the empty stream metadata. */
    static void deliver(Object result, TrackInfoCallback callback, MetadataCallbacks callbacks) {
        if (callback != null) {
            // On failure this callback gets null rather than the exception.
            callback.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (result instanceof TrackInfo) {
            callbacks.onFetchComplete(StreamMetadata.empty());
        } else {
            callbacks.onError((Exception) result);
        }
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The descriptor is closed by try-with-resources and the retriever released in finally, on
        // success and failure alike.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return e;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(result, callback, callbacks);
    }
}
