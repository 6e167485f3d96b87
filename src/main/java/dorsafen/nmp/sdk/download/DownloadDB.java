/*
 * Names the columns and holds the CREATE TABLE statements of four SQLite tables joined by foreign
 * keys. An Asset row points to its Download row through DownloadID. MediaInfo and SegmentInfo rows
 * each point to an Asset row through AssetID. Each table has its own autoincrement key column
 * besides the constants inherited from BaseColumns.
 */
package dorsafen.nmp.sdk.download;

import android.provider.BaseColumns;

public final class DownloadDB implements BaseColumns {
	public static final String TAG = "NMPDownloadDB";

	public static final String DOWNLOAD_TABLE = "Download";
	public static final String DOWNLOAD_ID = "DownloadID";
	public static final String DOWNLOAD_UUID = "UUID";
	public static final String DOWNLOAD_STATE = "state";
	public static final String DOWNLOAD_REASON = "reason";
	/**
	 * The Download and MediaInfo tables both use a column named URI; the two constants stay
	 * separate so either can change alone.
	 */
	public static final String DOWNLOAD_URI = "URI";
	public static final String DOWNLOAD_LOCAL_URI = "localURI";
	public static final String DOWNLOAD_START_TIME = "startTime";
	public static final String DOWNLOAD_TIME_ELAPSED = "timeElapsed";
	public static final String DOWNLOAD_TIME_REMAINING = "timeRemaining";
	public static final String DOWNLOAD_BITRATE_ESTIMATE = "bitrateEstimate";
	public static final String DOWNLOAD_PRIVATE_METADATA = "privateMetadata";

	public static final String ASSET_TABLE = "Asset";
	public static final String ASSET_ID = "AssetID";
	public static final String ASSET_CONTENT_ID = "contentID";
	public static final String ASSET_PRM_SYNTAX = "prmSyntax";
	public static final String ASSET_DURATION = "duration";
	public static final String ASSET_BUMBER_Of_SEGMENTS = "numberOfSegments";

	public static final String MEDIAINFO_TABLE = "MediaInfo";
	public static final String MEDIAINFO_ID = "MediaInfoID";
	public static final String MEDIAINFO_URI = "URI";
	public static final String MEDIAINFO_BITRATE = "bitrate";
	public static final String MEDIAINFO_SELECTED = "selected";
	public static final String MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE = "totalSizeInBytesEstimate";
	public static final String MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED = "totalSizeInBytesDownloaded";
	public static final String MEDIAINFO_BUMBER_Of_SEGMENTS_DOWNLOADED = "numberOfSegmentsDownloaded";

	public static final String SEGMENTINFO_TABLE = "SegmentInfo";
	public static final String SEGMENTINFO_ID = "SegmentID";
	public static final String SEGMENTINFO_MEDIA_URI = "mediaURI";
	/**
	 * Shares the name duration with the Asset table's column, in a separate table.
	 */
	public static final String SEGMENTINFO_DURATION = "duration";
	public static final String SEGMENTINFO_BYTERANGE = "IsByteRange";
	public static final String SEGMENTINFO_BYTERANGE_N = "byterangeN";
	public static final String SEGMENTINFO_BYTERANGE_O = "byterangeO";
	public static final String SEGMENTINFO_NAME = "segmentName";
	public static final String SEGMENTINFO_URI = "segmentURI";

	/**
	 * Download table: the UUID and localURI columns are NOT NULL, and the state and reason columns
	 * get DEFAULT clauses concatenated from the enum constants.
	 */
	public static final String DOWNLOAD_CREATE = "CREATE TABLE  "
			+ DOWNLOAD_TABLE + " (" + DOWNLOAD_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + DOWNLOAD_UUID
			+ " TEXT NOT NULL," + DOWNLOAD_STATE + " INTEGER default "
			+ DownloadState.STATE_PREPARING + ", " + DOWNLOAD_REASON
			+ " INTEGER default " + DownloadError.ERROR_UNKNOWN + ", " 
			+ DOWNLOAD_URI + " VARCHAR,"
			+ DownloadDB.DOWNLOAD_LOCAL_URI + " VARCHAR NOT NULL," + DOWNLOAD_START_TIME + " TEXT,"
			+ DOWNLOAD_TIME_ELAPSED + " INTEGER," + DOWNLOAD_TIME_REMAINING
			+ " INTEGER," + DOWNLOAD_BITRATE_ESTIMATE + " INTEGER," 
			+ DOWNLOAD_PRIVATE_METADATA + " VARCHAR)";

	/**
	 * Links each asset to its download by DownloadID; SQLite checks such foreign keys only when
	 * foreign key support is enabled on the connection.
	 */
	public static final String ASSET_CREATE = "CREATE TABLE  " + ASSET_TABLE
			+ " (" + ASSET_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ ASSET_CONTENT_ID + " TEXT," + ASSET_PRM_SYNTAX + " TEXT,"
			+ ASSET_DURATION + " INTEGER," + ASSET_BUMBER_Of_SEGMENTS
			+ " INTEGER," + DOWNLOAD_ID + " INTEGER, FOREIGN KEY("
			+ DOWNLOAD_ID + ") REFERENCES " + DOWNLOAD_TABLE + "("
			+ DOWNLOAD_ID + "))";

	/**
	 * Per-media rows of an asset; the BOOLEAN selected column gets numeric affinity in SQLite, so
	 * it holds integer values.
	 */
	public static final String MEDIAINFO_CREATE = "CREATE TABLE  "
			+ MEDIAINFO_TABLE + " (" + MEDIAINFO_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + MEDIAINFO_URI
			+ " VARCHAR," + MEDIAINFO_BITRATE + " INTEGER,"
			+ MEDIAINFO_SELECTED + " BOOLEAN," + MEDIAINFO_TOTAL_SIZE_IN_BYTES_ESTIMATE
			+ " INTEGER," + MEDIAINFO_TOTAL_SIZE_IN_BYTES_DOWNLOADED
			+ " INTEGER," + MEDIAINFO_BUMBER_Of_SEGMENTS_DOWNLOADED
			+ " INTEGER," + ASSET_ID + " INTEGER, FOREIGN KEY(" + ASSET_ID
			+ ") REFERENCES " + ASSET_TABLE + "(" + ASSET_ID + "))";

	/**
	 * Segment rows link to an asset by AssetID and also store the media URI, segment URI and
	 * segment name, all NOT NULL, with a flag and two numbers for byte ranges.
	 */
	public static final String SEGMENTINFO_CREATE = "CREATE TABLE  "
			+ SEGMENTINFO_TABLE + " (" + SEGMENTINFO_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + SEGMENTINFO_MEDIA_URI
			+ " VARCHAR NOT NULL," + SEGMENTINFO_DURATION + " INTEGER,"
			+ SEGMENTINFO_BYTERANGE + " BOOLEAN," + SEGMENTINFO_BYTERANGE_N
			+ " INTEGER," + SEGMENTINFO_BYTERANGE_O + " INTEGER,"
			+ SEGMENTINFO_URI + " VARCHAR NOT NULL," + SEGMENTINFO_NAME
			+ " VARCHAR NOT NULL," + ASSET_ID + " INTEGER, FOREIGN KEY("
			+ ASSET_ID + ") REFERENCES " + ASSET_TABLE + "(" + ASSET_ID + "))";
}
