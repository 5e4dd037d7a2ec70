package emotional.intelligence.dubapps;

/**
 * How an episode plays: streamed, or downloaded first and played from the download.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD_THEN_PLAY
}
