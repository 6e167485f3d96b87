/*
 * Holds what is known about a downloadable asset: the content ID and its syntax string, duration,
 * segment count, per-media MediaInfo entries and a database row id. The copy constructor copies
 * the scalar fields and builds a new MediaInfo for each entry. The media playlist list and current
 * media index keep their defaults in a copy.
 */
package dorsafen.nmp.sdk.download;

import java.util.ArrayList;

public class Asset {
	String mContentID = null;
	String mPRMSynatx = null;
	MediaInfo[] mMediasInfo = null;
	int mDuration = 0;
	int mNumbersOfSegments = 0;
	int mIDInDBTable = -1;
	ArrayList<Playlist.MediaTrack> mMediaPlaylists = null;
	int mCurMediaIndex = 0;

	public Asset() {
	}

	/**
	 * Each MediaInfo is rebuilt with its own copy constructor, so the two arrays share no
	 * elements; a null array stays null.
	 */
	public Asset(Asset xIn) {
		mContentID = xIn.mContentID;
		mPRMSynatx = xIn.mPRMSynatx;
		mDuration = xIn.mDuration;
		mNumbersOfSegments = xIn.mNumbersOfSegments;
		mIDInDBTable = xIn.mIDInDBTable;
		if (xIn.mMediasInfo != null) {
			mMediasInfo = new MediaInfo[xIn.mMediasInfo.length];
			for (int i = 0; i < xIn.mMediasInfo.length; ++i) {
				mMediasInfo[i] = new MediaInfo(xIn.mMediasInfo[i]);
			}
		}
	}

	/**
	 * True only for a non-null, non-empty content ID.
	 */
	public final boolean isProtected() {
		return (mContentID != null && !mContentID.isEmpty());
	}

	public final String getPRMContentID() {
		return mContentID;
	}

	public final String getPRMSyntax() {
		return mPRMSynatx;
	}

	public final MediaInfo[] getMediaInfo() {
		return mMediasInfo;
	}

	public final int getDuration() {
		return mDuration;
	}

	public final int getNumberOfSegments() {
		return mNumbersOfSegments;
	}

	public final String toString() {
		String rel = "Asset: contentID: " + mContentID + "\nprmSynatx: " + mPRMSynatx
				+ "\nduration: " + mDuration + "\nnumbersOfSegments: "
				+ mNumbersOfSegments;
		// Media entries are added inside brackets only when at least one exists.
		if (mMediasInfo != null && mMediasInfo.length > 0) {
			rel += "[";
			for (int i = 0; i < mMediasInfo.length; ++i) {
				rel += "Media " + i + " info: " + mMediasInfo[i].toString()
						+ "\n";
			}
			rel += "]";
		}
		return rel;
	}
}
