/*
 * Stores download records for the SDK in a local SQLite database and reads them back. Each
 * download is kept as one Download row, one Asset row linked by DownloadID, and MediaInfo and
 * SegmentInfo rows linked by AssetID. The handler keeps its open database in a static field, so
 * open() must run before any other call, and every instance works on whichever database was opened
 * last. Writes that touch more than one table run in one transaction and roll back when a step
 * fails. Reads rebuild Download objects in the same order: the Download row first, then its asset,
 * then its media list.
 */
package dorsafen.nmp.sdk.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dorsafen.nmp.sdk.NMPLog;

public class DownloadDBHandler {

    private static final String TAG = "DownloadDBHandler";

    /**
     * Helper created anew on every open(); it owns how the database file is created and opened.
     */
    private DownloadDBHelper mDBHelper = null;
    private Context mContext = null;

    private static final String DATABASE_NAME = "nmpdownload.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which only logs, so no existing
     * table would change.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Static, so it is shared by every handler instance: open() on one instance replaces the
     * database seen by all, and close() on any instance closes it for all.
     */
    private static SQLiteDatabase sDownloadDatabase = null;

    /**
     * Creates the schema the first time the database file is opened; later opens at the same
     * version reuse the existing tables.
     */
    private class DownloadDBHelper extends SQLiteOpenHelper {

        public DownloadDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);

        }

        public DownloadDBHelper(Context xContext) {
            super(xContext, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The Download table is created first from DownloadDB.DOWNLOAD_CREATE because the Asset
         * table declares a foreign key to it, and MediaInfo and SegmentInfo in turn reference
         * Asset.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            NMPLog.d(TAG, "Enter");

            db.execSQL(DownloadDB.DOWNLOAD_CREATE);
            // Each Asset row points at its Download through DownloadID. The readers take only the
            // first Asset row per download, so one asset per download is assumed.
            db.execSQL("CREATE TABLE  Asset (AssetID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "contentID TEXT,prmSyntax TEXT,duration INTEGER,numberOfSegments INTEGER,"
                    + "DownloadID INTEGER, FOREIGN KEY(DownloadID) REFERENCES Download(DownloadID))");
            db.execSQL("CREATE TABLE  MediaInfo (MediaInfoID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "URI VARCHAR,bitrate INTEGER,selected BOOLEAN,totalSizeInBytesEstimate INTEGER,"
                    + "totalSizeInBytesDownloaded INTEGER,numberOfSegmentsDownloaded INTEGER,"
                    + "AssetID INTEGER, FOREIGN KEY(AssetID) REFERENCES Asset(AssetID))");
            // mediaURI, segmentURI and segmentName are NOT NULL, so an insert with any of them
            // null fails for that row.
            db.execSQL("CREATE TABLE  SegmentInfo (SegmentID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "mediaURI VARCHAR NOT NULL,duration INTEGER,IsByteRange BOOLEAN,"
                    + "byterangeN INTEGER,byterangeO INTEGER,segmentURI VARCHAR NOT NULL,"
                    + "segmentName VARCHAR NOT NULL,AssetID INTEGER, FOREIGN KEY(AssetID) "
                    + "REFERENCES Asset(AssetID))");

            NMPLog.d(TAG, "Leave");
        }

        /**
         * Only logs, so the existing tables and rows are kept unchanged when the version rises.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            NMPLog.d(TAG, "Enter & Leave with oldVersion: " + oldVersion + " and  newVersion "
                    + newVersion);
        }

    }

    /**
     * this is a constructed function of DownloadDBHandler.
     *
     * @param xContext Application Context
     */
    public DownloadDBHandler(Context xContext) {
        NMPLog.d(TAG, "Enter");

        // Only the context is saved here; no database is opened until open() is called.
        mContext = xContext;

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Returns this so a caller can chain the open with its first query. Any SQLException from
     * opening the file propagates to the caller.
     */
    public DownloadDBHandler open() throws SQLException {
        NMPLog.d(TAG, "Enter");

        mDBHelper = new DownloadDBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase creates the file and runs onCreate when the file does not exist yet.
        sDownloadDatabase = mDBHelper.getWritableDatabase();

        NMPLog.d(TAG, "Leave");

        return this;
    }

    public void close() {
        NMPLog.d(TAG, "Enter");

        sDownloadDatabase.close();

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Ignores its argument and returns true for every ID.
     */
    public boolean isIOUsable(String xID) {
        NMPLog.d(TAG, "Enter with ID " + xID + " & Leave with true");
        return true;
    }

    /**
     * Builds the Download row columns from the object. privateMetadata is added only when the flag
     * is set: insertDownload passes true, while updateDownload passes false so a full update
     * leaves the stored metadata untouched.
     */
    private ContentValues fillDownloadValue(Download xDownload, boolean xWithPrivateData) {
        ContentValues downloadValues = new ContentValues();
        downloadValues.put("UUID", xDownload.mUUID);
        downloadValues.put("state", xDownload.mState.getValue());
        downloadValues.put("reason", xDownload.mReason.getValue());
        downloadValues.put("URI", xDownload.mURI);
        downloadValues.put("localURI", xDownload.mLocalURI);
        downloadValues.put("startTime", xDownload.mStartTime);
        downloadValues.put("timeElapsed", xDownload.mTimeElapsed);
        downloadValues.put("timeRemaining", xDownload.mTimeRemaining);
        downloadValues.put("bitrateEstimate", xDownload.mBitrateEstimate);
        if (xWithPrivateData) {
            downloadValues
                    .put("privateMetadata", xDownload.mPrivateMetadata);
        }
        return downloadValues;
    }

    /**
     * The xUpdateID flag decides whether the DownloadID foreign key is written. Inserts pass true
     * with the new Download row ID, and updates pass false with 0, so the asset stays linked to
     * its current download.
     */
    private ContentValues fillAssetValue(Download xDownload, long xID, boolean xUpdateID) {
        ContentValues assetValues = new ContentValues();
        if (xUpdateID) {
            assetValues.put("DownloadID", xID);
        }
        assetValues.put("contentID", xDownload.mAsset.mContentID);
        assetValues.put("prmSyntax", xDownload.mAsset.mPRMSynatx);
        assetValues.put("duration", xDownload.mAsset.mDuration);
        assetValues.put("numberOfSegments",
                xDownload.mAsset.mNumbersOfSegments);
        return assetValues;
    }

    /**
     * Same flag rule as fillAssetValue, but for the AssetID link of a MediaInfo row. Booleans such
     * as selected are stored as 1 or 0, and the readers test for == 1.
     */
    private ContentValues fillMediaValue(MediaInfo xInfo, long xID, boolean xUpdateID) {
        ContentValues values = new ContentValues();
        if (xUpdateID) {
            values.put("AssetID", xID);
        }
        values.put("URI", xInfo.mURI);
        values.put("bitrate", xInfo.mBitrate);
        values.put("selected", xInfo.mSelected);
        values.put("totalSizeInBytesEstimate",
                xInfo.mTotalSizeInBytesEstimate);
        values.put("totalSizeInBytesDownloaded",
                xInfo.mTotalSizeInBytesDownloaded);
        values.put("numberOfSegmentsDownloaded",
                xInfo.mNumberOfSegmentsDownloaded);
        return values;
    }

    /**
     * Inserts the Download row, then its Asset row with the new DownloadID, then one MediaInfo row
     * per media with the new AssetID, all in one transaction. Each child insert needs the ID
     * returned by the insert before it. Returns false when any insert fails.
     */
    public boolean insertDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter with URI " + xDownload.mURI);

        boolean ret = true;
        ContentValues downloadValues = fillDownloadValue(xDownload, true);
        long ID;

        sDownloadDatabase.beginTransaction();
        try {
            ID = sDownloadDatabase.insert("Download", null,
                    downloadValues);
            // SQLiteDatabase.insert returns -1 on failure, so a positive ID marks a new row. That
            // ID becomes the DownloadID link of the asset.
            if (ID > 0) {
                ContentValues assetValues = fillAssetValue(xDownload, ID, true);

                ID = sDownloadDatabase.insert("Asset", null, assetValues);
                // The asset row ID is copied onto the object so later segment calls can pass it as
                // xAssetID.
                xDownload.mAsset.mIDInDBTable = (int) ID;
                // A null media list also counts as failure.
                if (ID <= 0 || xDownload.mAsset.mMediasInfo == null) {
                    NMPLog.e(TAG, "insert Asset to DB failed!");
                    ret = false;
                } else {
                    // The loop stops at the first failed MediaInfo insert. With three medias where
                    // the second fails, only the first row would exist before the rollback.
                    for (MediaInfo info : xDownload.mAsset.mMediasInfo) {
                        ContentValues values = fillMediaValue(info, ID, true);
                        long infoID;
                        infoID = sDownloadDatabase.insert("MediaInfo", null,
                                values);
                        if (infoID == -1) {
                            NMPLog.e(TAG, "insert Media Info to DB failed!");
                            ret = false;
                            break;
                        }
                    }
                }
            } else {
                NMPLog.e(TAG, "insert Download to DB failed!");
                ret = false;
            }
            // On a failure nothing is committed, so no Download or Asset row is left behind.
            if (ret) {
                sDownloadDatabase.setTransactionSuccessful();
            }
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back every insert made since
            // beginTransaction.
            sDownloadDatabase.endTransaction();

        }

        NMPLog.d(TAG, "Leave");
        return ret;
    }

    /**
     * Looks up the Download row ID for a UUID and yields -1 when none matches. The update methods
     * use that -1 to stop early.
     */
    private int queryDownloadID(String xUUID) {
        return queryColumnID("Download", new String[]{
                "DownloadID",}, "UUID=?",
                new String[]{xUUID});
    }

    private int queryAssetID(int xDownloadID) {
        return queryColumnID("Asset", new String[]{
                "AssetID",}, "DownloadID=?",
                new String[]{String.valueOf(xDownloadID)});
    }

    /**
     * A media row is identified by its asset and its bitrate, so two medias with the same bitrate
     * under one asset resolve to the same row.
     */
    private int queryMediaInfoID(int xAssetID, int xBitrate) {
        return queryColumnID("MediaInfo", new String[]{
                "MediaInfoID",}, "AssetID=? and bitrate=?",
                new String[]{String.valueOf(xAssetID), String.valueOf(xBitrate)});
    }

    /**
     * Rewrites the Download row (without privateMetadata), the Asset row and each matching
     * MediaInfo row for a download found by UUID. Returns false when the download, its asset or
     * any media row cannot be found.
     */
    public boolean updateDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");

        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }
        // The lookup above runs before the transaction, so a missing download returns false
        // without opening a transaction.
        sDownloadDatabase.beginTransaction();
        try {
            ContentValues downloadValues = fillDownloadValue(xDownload, false);
            sDownloadDatabase.update("Download", downloadValues,
                    "DownloadID=" + downloadID, null);
            NMPLog.i(TAG, "update donwload done");

            // Built with xUpdateID false, so the asset's DownloadID link is not rewritten.
            ContentValues assetValues = fillAssetValue(xDownload, 0, false);
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                // Returning here skips setTransactionSuccessful, so the finally block rolls back
                // the Download update made above.
                return false;
            }
            sDownloadDatabase.update("Asset", assetValues,
                    "AssetID=" + assetID, null);
            NMPLog.i(TAG, "update asset done");

            // A null media list is allowed here: the Download and Asset updates are still
            // committed.
            if (xDownload.mAsset.mMediasInfo != null) {
                for (MediaInfo info : xDownload.mAsset.mMediasInfo) {
                    ContentValues values = fillMediaValue(info, 0, false);
                    // Media rows are matched by bitrate, not by position. A media whose bitrate
                    // was never inserted yields -1 and rolls back the whole update.
                    int mediainfoID = queryMediaInfoID(assetID, info.mBitrate);
                    if (mediainfoID == -1) {
                        NMPLog.e(TAG, "Leave with mediainfoID is -1");
                        return false;
                    }
                    sDownloadDatabase.update("MediaInfo", values,
                            "MediaInfoID=" + mediainfoID, null);
                    NMPLog.i(TAG, "update mediainfo done");
                }
            }
            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {
            sDownloadDatabase.endTransaction();
        }

        NMPLog.d(TAG, "Leave with true");
        return true;
    }

    /**
     * Like updateDownload, but it writes only state and reason on the Download row, the full asset
     * fields, and only URI and the size estimate on each media row.
     */
    public final boolean updatePreparingDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");

        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }

        sDownloadDatabase.beginTransaction();

        try {

            ContentValues downloadValues = new ContentValues();
            downloadValues.put("state", xDownload.mState.getValue());
            downloadValues.put("reason", xDownload.mReason.getValue());

            sDownloadDatabase.update("Download", downloadValues,
                    "DownloadID=" + downloadID, null);
            NMPLog.d(TAG, "update donwload done");

            ContentValues assetValues = fillAssetValue(xDownload, 0, false);
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                return false;
            }
            sDownloadDatabase.update("Asset", assetValues,
                    "AssetID=" + assetID, null);
            NMPLog.i(TAG, "update asset done");

            // Unlike updateDownload there is no null check on the media list here.
            for (MediaInfo info : xDownload.mAsset.mMediasInfo) {
                ContentValues values = new ContentValues();
                values.put("URI", info.mURI);
                values.put("totalSizeInBytesEstimate",
                        info.mTotalSizeInBytesEstimate);

                // A missing media row returns false before commit, so the state and asset changes
                // made above are rolled back too.
                int mediainfoID = queryMediaInfoID(assetID, info.mBitrate);
                if (mediainfoID == -1) {
                    NMPLog.e(TAG, "Leave with mediainfoID is -1");
                    return false;
                }
                sDownloadDatabase.update("MediaInfo", values,
                        "MediaInfoID=" + mediainfoID, null);
            }

            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {

            sDownloadDatabase.endTransaction();
        }

        NMPLog.d(TAG, "Leave with true");
        return true;
    }

    /**
     * Writes state, reason and timing fields on the Download row, then the progress counters of
     * one media row. The asset row itself is not changed.
     */
    public final boolean updateProgressingDownload(Download xDownload) {
        NMPLog.d(TAG, "Enter");

        int downloadID = queryDownloadID(xDownload.mUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }

        sDownloadDatabase.beginTransaction();

        try {

            ContentValues downloadValues = new ContentValues();
            downloadValues.put("state", xDownload.mState.getValue());
            downloadValues.put("reason", xDownload.mReason.getValue());
            downloadValues.put("startTime", xDownload.mStartTime);
            downloadValues.put("timeElapsed", xDownload.mTimeElapsed);
            downloadValues.put("timeRemaining",
                    xDownload.mTimeRemaining);
            downloadValues.put("bitrateEstimate",
                    xDownload.mBitrateEstimate);

            sDownloadDatabase.update("Download", downloadValues,
                    "DownloadID=" + downloadID, null);
            NMPLog.i(TAG, "update donwload done");

            // The asset ID is needed only to find the media row; a missing asset rolls back the
            // Download update.
            int assetID = queryAssetID(downloadID);
            if (assetID == -1) {
                NMPLog.e(TAG, "Leave with assetID is -1");
                return false;
            }

            // Only the first selected media is written, because of the break at the end of the
            // loop. For example, with medias selected false, true, true, only the second one is
            // updated.
            for (MediaInfo info : xDownload.mAsset.mMediasInfo) {
                // we only update the selected media
                if (!info.mSelected) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("selected", info.mSelected);
                values.put("totalSizeInBytesDownloaded",
                        info.mTotalSizeInBytesDownloaded);
                values.put("numberOfSegmentsDownloaded",
                        info.mNumberOfSegmentsDownloaded);

                int mediainfoID = queryMediaInfoID(assetID, info.mBitrate);
                if (mediainfoID == -1) {
                    NMPLog.e(TAG, "Leave with mediainfoID is -1");
                    return false;
                }
                sDownloadDatabase.update("MediaInfo", values,
                        "MediaInfoID=" + mediainfoID, null);
                break;
            }

            sDownloadDatabase.setTransactionSuccessful();
            NMPLog.d(TAG, "setTransactionSuccessful");
        } finally {

            sDownloadDatabase.endTransaction();
        }

        NMPLog.d(TAG, "Leave with true");
        return true;

    }

    /**
     * Returns every column of the Download rows whose UUID equals the argument. Callers read only
     * the first row.
     */
    private Cursor getDownloadCursor(String xUUID) {
        return sDownloadDatabase.query("Download", null,
                "UUID=?", new String[]{xUUID}, null, null, null,
                null);
    }

    private Cursor getAssetCursor(int xDownloadID) {
        return sDownloadDatabase.query("Asset", null,
                "DownloadID=?",
                new String[]{String.valueOf(xDownloadID)}, null, null, null, null);
    }

    private Cursor getMediaInfoCursor(int xAssetID) {
        return sDownloadDatabase.query("MediaInfo", null,
                "AssetID=?", new String[]{String.valueOf(xAssetID)}, null,
                null, null, null);
    }

    /**
     * getColumnIndex returns -1 for an unknown column name, so each name passed to these helpers
     * must match a column in the cursor's projection.
     */
    private int getCursorInt(Cursor xCursor, String xQueryIndex) {
        return xCursor.getInt(xCursor.getColumnIndex(xQueryIndex));
    }

    private long getCursorLong(Cursor xCursor, String xQueryIndex) {
        return xCursor.getLong(xCursor.getColumnIndex(xQueryIndex));
    }

    private String getCursorString(Cursor xCursor, String xQueryIndex) {
        return xCursor.getString(xCursor.getColumnIndex(xQueryIndex));
    }

    /**
     * judge the UUID weather is usable
     */
    public boolean isUUIDUsable(String xUUID) {
        // A UUID counts as usable only when no Download row already has it. When the query yields
        // no cursor, the UUID is treated as usable.
        Cursor cursor = getDownloadCursor(xUUID);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if (count != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * get download from DB
     */
    public Download getDownloadByUUID(String xUUID) {
        NMPLog.d(TAG, "Enter with UUID " + xUUID);

        // Stays null unless a Download row matches. The asset and media fields are filled only
        // when their rows exist, so a download without an asset returns with its asset fields as
        // the Download constructor set them.
        Download tempDownload = null;
        int downloadID;
        Cursor cursor = getDownloadCursor(xUUID);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            downloadID = getCursorInt(cursor, "DownloadID");
            tempDownload = new Download(getCursorString(cursor, "UUID"),
                    getCursorString(cursor, "URI"));
            tempDownload.mState = DownloadState
                    .fromValue(getCursorInt(cursor, "state"));
            tempDownload.mReason = DownloadError.fromValue(getCursorInt(cursor,
                    "reason"));
            tempDownload.mLocalURI = getCursorString(cursor, "localURI");
            tempDownload.mStartTime = getCursorInt(cursor, "startTime");
            tempDownload.mTimeElapsed = getCursorInt(cursor,
                    "timeElapsed");
            tempDownload.mTimeRemaining = getCursorInt(cursor,
                    "timeRemaining");
            tempDownload.mBitrateEstimate = getCursorInt(cursor,
                    "bitrateEstimate");

            Cursor assetCursor = getAssetCursor(downloadID);
            if (assetCursor != null && assetCursor.getCount() != 0) {
                assetCursor.moveToFirst();
                tempDownload.mAsset.mContentID = getCursorString(assetCursor,
                        "contentID");
                tempDownload.mAsset.mPRMSynatx = getCursorString(assetCursor,
                        "prmSyntax");
                tempDownload.mAsset.mDuration = getCursorInt(assetCursor,
                        "duration");
                tempDownload.mAsset.mNumbersOfSegments = getCursorInt(assetCursor,
                        "numberOfSegments");
                int assetID = getCursorInt(assetCursor, "AssetID");
                tempDownload.mAsset.mIDInDBTable = assetID;
                Cursor mediainfoCursor = getMediaInfoCursor(assetID);
                if (mediainfoCursor != null && mediainfoCursor.getCount() != 0) {
                    // The array is sized from the row count before the loop, and each row fills
                    // the next slot in query order.
                    tempDownload.mAsset.mMediasInfo = new MediaInfo[mediainfoCursor
                            .getCount()];
                    NMPLog.i(TAG, "mediainfoCursor.getCount(): " + mediainfoCursor.getCount());
                    int i = 0;
                    if (mediainfoCursor.moveToFirst()) {
                        MediaInfo mediaInfo;
                        do {
                            mediaInfo = new MediaInfo(getCursorInt(mediainfoCursor,
                                    "bitrate"), getCursorString(mediainfoCursor,
                                    "URI"));
                            // The selected column was written from a boolean, which SQLite stores
                            // as 1 or 0.
                            mediaInfo.mSelected = getCursorInt(mediainfoCursor,
                                    "selected") == 1;
                            mediaInfo.mTotalSizeInBytesEstimate = getCursorLong(mediainfoCursor,
                                    "totalSizeInBytesEstimate");
                            mediaInfo.mTotalSizeInBytesDownloaded = getCursorLong(mediainfoCursor,
                                    "totalSizeInBytesDownloaded");
                            mediaInfo.mNumberOfSegmentsDownloaded = getCursorInt(mediainfoCursor,
                                    "numberOfSegmentsDownloaded");
                            tempDownload.mAsset.mMediasInfo[i++] = mediaInfo;

                        } while (mediainfoCursor.moveToNext());
                    }
                }
                mediainfoCursor.close();
            }
            assetCursor.close();
        }

        cursor.close();

        NMPLog.d(TAG, "Leave");
        return tempDownload;
    }

    /**
     * Returns null, not an empty array, when the table is empty. Each row is loaded in full
     * through getDownloadByID.
     */
    public Download[] getDownloads() {
        NMPLog.d(TAG, "Enter");
        // Only the DownloadID column is fetched here. Each full record is then loaded by a
        // separate query in getDownloadByID.
        Cursor cursor = sDownloadDatabase.query("Download", new String[]{
                "DownloadID",}, null, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            NMPLog.w(TAG, "Leave with no download found.");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        int rowNum = cursor.getCount();
        if (rowNum <= 0) {
            return null;
        }
        Download[] retDownload = new Download[rowNum];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                retDownload[i++] = getDownloadByID(getCursorInt(cursor, "DownloadID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        NMPLog.d(TAG, "Leave with count is " + rowNum);
        return retDownload;

    }

    /**
     * Each Asset row with the given content ID yields one entry, loaded through its DownloadID. It
     * returns null, not an empty array, when nothing matches.
     */
    public Download[] getDownloadByContentId(String xContentId) {
        NMPLog.d(TAG, "Enter");
        Cursor cursor = sDownloadDatabase.query("Asset", null,
                "contentID=?", new String[]{xContentId}, null, null,
                null, null);
        if (cursor == null) {
            return null;
        }
        int rowNum = cursor.getCount();
        if (rowNum <= 0) {
            cursor.close();
            return null;
        }
        Download[] retDownload = new Download[rowNum];
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                // A slot stays null if getDownloadByID finds no Download row for that asset's
                // DownloadID.
                retDownload[i++] = getDownloadByID(getCursorInt(cursor, "DownloadID"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        NMPLog.d(TAG, "Leave with count is " + rowNum);
        return retDownload;

    }

    /**
     * Rewrites stored states in bulk: every PREPARING download becomes FAILED and every RUNNING
     * download becomes PAUSED. The reason column and all other columns keep their stored values.
     */
    public void scanAndUpdateDownloadState() {
        NMPLog.d(TAG, "Enter");
        ContentValues failedValues = new ContentValues();
        failedValues.put("state", DownloadState.STATE_FAILED.getValue());
        sDownloadDatabase.update("Download", failedValues,
                "state=" + DownloadState.STATE_PREPARING.getValue(),
                null);

        ContentValues pausedValues = new ContentValues();
        pausedValues.put("state", DownloadState.STATE_PAUSED.getValue());
        sDownloadDatabase.update("Download", pausedValues,
                "state=" + DownloadState.STATE_RUNNING.getValue(),
                null);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Same as getDownloadByUUID except the lookup is by row ID.
     */
    private Download getDownloadByID(int xID) {
        NMPLog.d(TAG, "Enter with ID " + xID);

        Download tempDownload = null;
        int downloadID;
        // The Download row is selected by its primary key here, so at most one row matches. The
        // asset lookup below uses xID directly.
        Cursor cursor = sDownloadDatabase.query("Download", null,
                "DownloadID=?", new String[]{String.valueOf(xID)}, null, null,
                null, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            downloadID = xID;
            tempDownload = new Download(getCursorString(cursor, "UUID"),
                    getCursorString(cursor, "URI"));
            tempDownload.mState = DownloadState
                    .fromValue(getCursorInt(cursor, "state"));
            tempDownload.mReason = DownloadError.fromValue(getCursorInt(cursor,
                    "reason"));
            tempDownload.mLocalURI = getCursorString(cursor, "localURI");
            tempDownload.mStartTime = getCursorInt(cursor, "startTime");
            tempDownload.mTimeElapsed = getCursorInt(cursor,
                    "timeElapsed");
            tempDownload.mTimeRemaining = getCursorInt(cursor,
                    "timeRemaining");
            tempDownload.mBitrateEstimate = getCursorInt(cursor,
                    "bitrateEstimate");

            Cursor assetCursor = getAssetCursor(downloadID);
            if (assetCursor != null && assetCursor.getCount() != 0) {
                assetCursor.moveToFirst();
                tempDownload.mAsset.mContentID = getCursorString(assetCursor,
                        "contentID");
                tempDownload.mAsset.mPRMSynatx = getCursorString(assetCursor,
                        "prmSyntax");
                tempDownload.mAsset.mDuration = getCursorInt(assetCursor,
                        "duration");
                tempDownload.mAsset.mNumbersOfSegments = getCursorInt(assetCursor,
                        "numberOfSegments");

                int assetID = getCursorInt(assetCursor, "AssetID");
                tempDownload.mAsset.mIDInDBTable = assetID;

                Cursor mediainfoCursor = getMediaInfoCursor(assetID);
                if (mediainfoCursor != null && mediainfoCursor.getCount() != 0) {
                    tempDownload.mAsset.mMediasInfo = new MediaInfo[mediainfoCursor
                            .getCount()];
                    NMPLog.i(TAG, "mediainfoCursor.getCount(): " + mediainfoCursor.getCount());
                    int i = 0;
                    if (mediainfoCursor.moveToFirst()) {
                        MediaInfo mediaInfo;
                        do {
                            mediaInfo = new MediaInfo(getCursorInt(mediainfoCursor,
                                    "bitrate"), getCursorString(mediainfoCursor,
                                    "URI"));
                            mediaInfo.mSelected = getCursorInt(mediainfoCursor,
                                    "selected") == 1;
                            mediaInfo.mTotalSizeInBytesEstimate = getCursorLong(mediainfoCursor,
                                    "totalSizeInBytesEstimate");
                            mediaInfo.mTotalSizeInBytesDownloaded = getCursorLong(mediainfoCursor,
                                    "totalSizeInBytesDownloaded");
                            mediaInfo.mNumberOfSegmentsDownloaded = getCursorInt(mediainfoCursor,
                                    "numberOfSegmentsDownloaded");
                            tempDownload.mAsset.mMediasInfo[i++] = mediaInfo;
                        } while (mediainfoCursor.moveToNext());
                    }
                }
                mediainfoCursor.close();
            }
            assetCursor.close();
        }

        cursor.close();

        NMPLog.d(TAG, "Leave");
        return tempDownload;
    }

    /**
     * Runs a query and returns the int in the first requested column of the first row. It returns
     * -1 when columns is null (no query runs) or when no row matches.
     */
    private int queryColumnID(String table, String[] columns, String selection,
            String[] selectionArgs) {
        int ID = -1;
        if (columns == null) {
            return ID;
        }
        Cursor cursor = sDownloadDatabase.query(table, columns, selection, selectionArgs, null,
                null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            ID = getCursorInt(cursor, columns[0]);
        }
        cursor.close();
        return ID;
    }

    /**
     * delete download by UUID from DB
     */
    public boolean deleteDownload(String xUUID) {
        NMPLog.d(TAG, "Enter with UUID " + xUUID);
        // A null UUID returns false. For any other UUID the method returns true, even when no row
        // matched and nothing was deleted.
        if (xUUID == null) {
            return false;
        }
        int downloadID;
        Cursor cursor = getDownloadCursor(xUUID);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            downloadID = getCursorInt(cursor, "DownloadID");
            Cursor assetCursor = getAssetCursor(downloadID);
            if (assetCursor != null && assetCursor.getCount() != 0) {
                assetCursor.moveToFirst();
                int assetID = getCursorInt(assetCursor, "AssetID");
                // Child rows go first: MediaInfo and SegmentInfo by AssetID, then Asset, then
                // Download. The deletes are not in a transaction, so each one stands on its own.
                sDownloadDatabase.delete("MediaInfo", "AssetID=?", new String[]{String.valueOf(assetID)});
                sDownloadDatabase.delete("SegmentInfo",
                        "AssetID=?", new String[]{String.valueOf(assetID)});
            }
            assetCursor.close();
            sDownloadDatabase
                    .delete("Asset", "DownloadID=?",
                            new String[]{String.valueOf(downloadID)});
        }
        cursor.close();
        // The Download delete runs whether or not a row was found above; with no match it removes
        // nothing.
        sDownloadDatabase.delete("Download", "UUID=?", new String[]{xUUID});
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * @param xUUID
     * @param xMetadata
     */
    public boolean updatePrivateMetadata(String xUUID, String xMetadata) {
        // Changes only the privateMetadata column. It returns true when at least one row was
        // updated and false when the UUID is unknown.
        int downloadID = queryDownloadID(xUUID);
        if (downloadID == -1) {
            NMPLog.e(TAG, "Leave with downloadID is -1");
            return false;
        }

        ContentValues downloadValues = new ContentValues();
        downloadValues.put("privateMetadata", xMetadata);

        return sDownloadDatabase.update("Download", downloadValues,
                "DownloadID=" + downloadID, null) > 0;
    }

    /**
     * @param xUUID
     * @return String
     */
    public String getPrivateMetadata(String xUUID) {
        NMPLog.d(TAG, "Enter with xUUID " + xUUID);
        String privateMetadata = null;
        // Yields null both when no Download row has the UUID and when the stored metadata is null.
        Cursor cursor = getDownloadCursor(xUUID);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            privateMetadata = getCursorString(cursor,
                    "privateMetadata");
        }

        cursor.close();

        NMPLog.d(TAG, "Leave with private metadata " + privateMetadata);

        return privateMetadata;
    }

    /**
     * @param xAssetID
     * @param xMediaURI
     * @param xSegment
     * @return boolean
     */
    public boolean insertSegmentsInfoOfMedia(int xAssetID, String xMediaURI,
            Segment[] xSegment) {
        NMPLog.d(TAG, "Enter");
        // Both checks return false before a transaction starts, so a null URI or an empty segment
        // array writes nothing.
        if (xMediaURI == null) {
            NMPLog.d(TAG, "Leave with Wrong xMediaURI");
            return false;
        }
        if (xSegment == null || xSegment.length == 0) {
            NMPLog.d(TAG, "Leave with Wrong xSegment");
            return false;
        }
        long infoID;
        boolean result = true;

        // Inserts one SegmentInfo row per segment, all linked to xAssetID and tagged with
        // xMediaURI, inside one transaction.
        sDownloadDatabase.beginTransaction();
        try {
            for (int i = 0; i < xSegment.length; i++) {
                ContentValues downloadValues = new ContentValues();

                downloadValues.put("mediaURI", xMediaURI);
                downloadValues.put("duration", xSegment[i].mDuration);
                downloadValues.put("IsByteRange", xSegment[i].mIsByterange);
                downloadValues.put("byterangeN", xSegment[i].mLength);
                downloadValues.put("byterangeO", xSegment[i].mOffset);
                downloadValues.put("segmentURI", xSegment[i].mAbsoluteURI);
                downloadValues.put("segmentName", xSegment[i].mFileName);
                downloadValues.put("AssetID", xAssetID);

                infoID = sDownloadDatabase.insert("SegmentInfo", null,
                        downloadValues);
                // A failed row sets the result to false, but the loop goes on with the next
                // segment.
                if (infoID == -1) {
                    NMPLog.e(TAG, "insert Segment Info to DB failed!");
                    result = false;
                }
            }
            // The transaction is always marked successful, so the rows that did insert stay stored
            // even when the method returns false.
            sDownloadDatabase.setTransactionSuccessful();
        } finally {

            sDownloadDatabase.endTransaction();
        }

        NMPLog.d(TAG, "Leave with true");
        return result;
    }

    /**
     * @param xAssetID
     * @return boolean
     */
    public boolean removeSegmentsInfoOfMedia(int xAssetID) {
        NMPLog.d(TAG, "Enter with xAssetID " + xAssetID);

        // Deletes every segment row of the asset, whatever its media URI. It returns false when
        // there were no rows to delete.
        boolean ret = sDownloadDatabase.delete("SegmentInfo",
                "AssetID=" + xAssetID, null) > 0;

        NMPLog.d(TAG, "Leave with " + ret);

        return ret;
    }

    /**
     * @param xAssetID
     * @param xMediaURI
     * @return Segment[]
     */
    public Segment[] getSegmentsInfoOfMedia(int xAssetID, String xMediaURI) {
        NMPLog.d(TAG, "Enter");

        Segment[] segments;
        // Segments are filtered by both asset and media URI, matching how
        // insertSegmentsInfoOfMedia tagged them. It returns null, not an empty array, when none
        // match.
        Cursor cursor = sDownloadDatabase.query("SegmentInfo", null,
                "AssetID=? and mediaURI=?",
                new String[]{Integer.toString(xAssetID), xMediaURI}, null, null, null);

        if (cursor == null || cursor.getCount() == 0) {
            NMPLog.d(TAG, "Leave with null");
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        segments = new Segment[cursor.getCount()];

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                segments[i] = new Segment(getCursorInt(cursor, "duration"),
                        getCursorString(cursor, "segmentURI"),
                        getCursorString(cursor, "segmentName"));

                // Length and offset are read only for byte-range segments. Other segments keep
                // whatever the Segment constructor set for those fields.
                segments[i].mIsByterange = getCursorInt(cursor, "IsByteRange") == 1;
                if (segments[i].mIsByterange) {
                    segments[i].mLength = getCursorLong(cursor, "byterangeN");
                    segments[i].mOffset = getCursorLong(cursor, "byterangeO");
                }
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();

        NMPLog.d(TAG, "Leave with segments size " + segments.length);
        return segments;
    }
}
