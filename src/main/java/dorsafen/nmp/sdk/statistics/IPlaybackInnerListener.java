package dorsafen.nmp.sdk.statistics;

/**
 * Implement this interface to get playback statistics updates
 *
 */
public interface IPlaybackInnerListener {

    /**
     * Get the buffered duration in milliseconds.
     * @return The buffered duration in milliseconds
     */
    public int getBufferedDuration();

}
