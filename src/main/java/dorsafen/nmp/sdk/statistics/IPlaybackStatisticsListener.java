package dorsafen.nmp.sdk.statistics;

/**
 * Implement this interface to get playback statistics updates
 *
 */
public interface IPlaybackStatisticsListener {     
    /**
     * Called when the bit rate of content delivered by the server to the player changes.
     */
    public void streamBitrateChanged();
}
