package dorsafen.nmp.sdk.statistics;

/**
 * Implement this interface to get inner usage statistics updates
 *
 */
public interface INetworkInnerListener {
    /**
     * Every getter here is polled only while this listener is set; otherwise callers see empty
     * strings or 0.
     */
    public String getContentUrl();
    public String getFinalUrl();
    public String getFinalIPAddress();
    public int getBytesDownloaded();
    public int getDownloadBitrate();
    public int getDownloadBitrateAverage();
}
