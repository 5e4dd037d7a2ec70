package emotional.intelligence.dubapps;

import android.content.Context;

/**
 * The download cache's entry for one media address.
 */
public class CacheItem {

    /**
     * A description of 0 means the state shows no text. NONE, READY and STOPPED have 0.
     */
    public enum CacheState {
        NONE(0), QUEUED(R.string.cache_state_queued), DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded), READY(0), CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error), PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming), PAUSED(R.string.cache_state_paused), STOPPED(0);

        private final int descriptionRes;

        CacheState(int descriptionRes) {
            this.descriptionRes = descriptionRes;
        }

        /** The text shown for this state; empty for the states that show nothing. */
        public String getDescription(Context context) {
            // 0 is never a valid resource id, so it can mark the states without text.
            return descriptionRes == 0 ? "" : context.getString(descriptionRes);
        }
    }

    /**
     * A new entry starts as NONE, with empty name and path, progress 0 and not retained; empty()
     * returns exactly this.
     */
    public CacheState state = CacheState.NONE;
    /** The downloaded file is kept and valid. */
    public boolean retained;
    /** The entry's key, the media address. */
    public String fileName = "";
    /** Where the download is (or goes). */
    public String path = "";
    /** The playback resume position in ms. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
