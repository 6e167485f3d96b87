package dorsafen.nmp.sdk.statistics;

/**
 * Implement this interface to get usage statistics updates
 *
 */
public interface INetworkStatisticsListener {
    /**
     * Called when the list of available bit rates changes.
     */
    public void availableBitratesChanged();

    /**
     * Called when the selected bitrate changes.
     */
    public void selectedBitrateChanged();

    /**
     * Called when there is new URL/IP information
     */
    public void urlChanged();

    /**
     * Called when the error status changes.
     */
    public void errorChanged();
}
