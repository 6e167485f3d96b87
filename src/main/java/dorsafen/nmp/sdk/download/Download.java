/*
 * Describes one download: its UUID, remote and local URIs, state and error reason, timing
 * counters, bitrate estimate and the Asset being fetched. Both constructors set mIsmp4 from
 * Parser.isMp4Url applied to the URI. The package-private copy constructor copies the fields and
 * gives the copy its own Asset through Asset's copy constructor.
 */
package dorsafen.nmp.sdk.download;

public class Download {
	/**
	 * New downloads start in STATE_PREPARING with reason ERROR_UNKNOWN until other code updates
	 * them.
	 */
	DownloadState mState = DownloadState.STATE_PREPARING;
	DownloadError mReason = DownloadError.ERROR_UNKNOWN;
	String mUUID = null;
	String mURI = null;
	String mLocalURI = null;
	/**
	 * Starts as an empty string, not null.
	 */
	String mPrivateMetadata = "";
	int mStartTime = 0;
	int mTimeElapsed = 0;
	int mTimeRemaining = 0;
	int mBitrateEstimate = 0;
	boolean mIsmp4 = false;
	Asset mAsset = new Asset();

	public Download(String xUUID, String xURI) {
		mUUID = xUUID;
		mURI = xURI;
		if (Parser.isMp4Url(mURI)) {
			mIsmp4 = true;
		}
	}

	/**
	 * Package-private copy constructor.
	 */
	Download(Download xIn) {
		mUUID = xIn.mUUID;
		mState = xIn.mState;
		mReason = xIn.mReason;
		mURI = xIn.mURI;
		mLocalURI = xIn.mLocalURI;
		mStartTime = xIn.mStartTime;
		mTimeElapsed = xIn.mTimeElapsed;
		mTimeRemaining = xIn.mTimeRemaining;
		mBitrateEstimate = xIn.mBitrateEstimate;
		mAsset = new Asset(xIn.mAsset);
		if (Parser.isMp4Url(mURI)) {
			mIsmp4 = true;
		}
	}

	public final String getUUID() {
		return mUUID;
	}

	public final DownloadState getState() {
		return mState;
	}

	public final DownloadError getError() {
		return mReason;
	}

	public final String getURI() {
		return mURI;
	}

	public final String getlocalURI() {
		return mLocalURI;
	}

	public final int getStartTime() {
		return mStartTime;
	}

	public final int getTimeElapsed() {
		return mTimeElapsed;
	}

	public final int getTimeRemaining() {
		return mTimeRemaining;
	}

	public final int getBitrateEstimate() {
		return mBitrateEstimate;
	}

	public final Asset getAsset() {
		return mAsset;
	}

	public final String toString() {
		return "NMPDownload UUID: " + mUUID + " state: " + mState + " reason: "
				+ mReason + "\nlocalURI: " + mLocalURI + "\nURI: " + mURI
				+ "\nstartTime: " + mStartTime + "timeElapsed: "
				+ mTimeElapsed + "timeRemaining: " + mTimeRemaining
				+ "\nbitrateEstimate: " + mBitrateEstimate + "\nasset: "
				+ mAsset.toString();
	}
}
