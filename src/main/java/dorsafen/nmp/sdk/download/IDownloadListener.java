package dorsafen.nmp.sdk.download;

/**
 * Callbacks for changes to the download list and to each download's progress.
 */
public interface IDownloadListener {
    /**
     * Invoked when a new download has been added.
     *
     * @param download The new download
     */
    public void onDownloadAdded(Download download);

    /**
     * Invoked when a download has changed state.
     *
     * @param download The download whose state has changed
     */
    public void onDownloadStateChange(Download download);

    /**
     * Invoked when a download has been removed.
     *
     * @param downloadId The ID of the removed download
     */
    public void onDownloadRemoved(String downloadId);

    /**
     * Invoked when a download has progressed.
     *
     * @param download The download that has progressed.
     */
    public void onDownloadProgress(Download download);
}
