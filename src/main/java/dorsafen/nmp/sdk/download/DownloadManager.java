/*
 * Public front for the download service that forwards each call, with its arguments unchanged, to
 * one DownloadManagerImp built from the Context. Every result, including the booleans, strings and
 * Download arrays returned, comes from that implementation, so behaviour and threading rules are
 * set there.
 */
package dorsafen.nmp.sdk.download;

import android.content.Context;

public class DownloadManager {
	public static final String TAG = "DownloadManager";
	/**
	 * The single delegate, created in the constructor and never replaced.
	 */
	private DownloadManagerImp mDManager = null;
	
	public DownloadManager(Context xContext) {
		mDManager = new DownloadManagerImp(xContext);
	}

	public boolean registerDownloadStateListener(IDownloadListener xListener) {
		return mDManager.registerDownloadStateListener(xListener);
	}

	public boolean unregisterDownloadStateListener(IDownloadListener xListener) {
		return mDManager.unregisterDownloadStateListener(xListener);
	}
	
	public boolean setStorage(String xPath) {
		return mDManager.setStorage(xPath);
	}
	
	public String getStorage() {
		return mDManager.getStorage();
	}
	
	/**
	 * Returns whatever string the implementation produces for the registration.
	 */
	public String registerDownload(String xUrl) {
		return mDManager.registerDownload(xUrl);
	}

	public Download[] getDownloads() {
		return mDManager.getDownloads();
	}
	
	public Download getDownloadByUUID(String xUUID) {
		return mDManager.getDownloadByUUID(xUUID);
	}

	/**
	 * Gives an array, since several downloads may share one content ID.
	 */
	public Download[] getDownloadByContentId(String xContentId) {
		return mDManager.getDownloadByContentId(xContentId);
	}

	public boolean removeDownload(String xUUID) {
		return mDManager.removeDownload(xUUID);
	}
	
	public boolean startDownload(String xUUID, int xBitrate) {
		return mDManager.startDownload(xUUID, xBitrate);
	}
	
	public boolean pauseDownload(String xUUID) {
		return mDManager.pauseDownload(xUUID);
	}
	
	public boolean resumeDownload(String xUUID) {
		return mDManager.resumeDownload(xUUID);
	}
	
	public void setPrivateMetadata(String xUUID, String xPrivateMetadata) {
		mDManager.setPrivateMetadata(xUUID, xPrivateMetadata);
	}

	public String getPrivateMetadata(String xUUID) {
		return mDManager.getPrivateMetadata(xUUID);
	}

}
