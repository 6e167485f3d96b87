/*
 * Lists the reasons a download can fail, each with a fixed int code; fromValue maps a code back by
 * linear search and returns null for any code not listed.
 */
package dorsafen.nmp.sdk.download;

public enum DownloadError {

	ERROR_UNKNOWN(0),
	ERROR_MISFORMATTED_URI(1),
	ERROR_MISFORMATTED_MANIFEST(2),
	ERROR_UNSUPPORTED_MANIFEST(3),
	ERROR_HTTP_UNHANDLED_CODE(4),
	ERROR_HTTP_DATA_ERROR(5),
	ERROR_HTTP_TOO_MANY_REDIRECTS(6),
	ERROR_INSUFFICIENT_SPACE(7),
	ERROR_LIVE_CONTENT_NOT_SUPPORTED(8),
	ERROR_NO_STORAGE_ACCESS(9);

	private final int mValue;

	DownloadError(int value) { mValue = value; }

	public int getValue() { return mValue; }

	/**
	 * For example, 7 gives ERROR_INSUFFICIENT_SPACE and 10 gives null.
	 */
	static DownloadError fromValue(int value) {
		for (DownloadError item : DownloadError.values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return null;
	}
}
