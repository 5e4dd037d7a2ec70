package emotional.intelligence.dubapps;

/**
 * What a playlist manager did last. The names are stored and parsed back with valueOf, so they stay.
 */
public enum PlaylistStatus {
    /**
     * Adding a value keeps stored names readable; renaming or removing one makes valueOf throw on
     * old data.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
