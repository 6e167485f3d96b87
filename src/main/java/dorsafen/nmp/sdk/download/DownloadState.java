/*
 * Lists the stages of a download with int codes; the successful and failed states use 100 and 200
 * rather than continuing the sequence. fromValue returns null for an unmatched code.
 */
package dorsafen.nmp.sdk.download;

public enum DownloadState {

	STATE_PREPARING( 0),
	STATE_PREPARED( 1),
	STATE_RUNNING( 2),
	STATE_PAUSED( 3),
	STATE_SUCCESSFUL( 100),
	STATE_FAILED( 200);

	private final int mValue;

	DownloadState(int value) { mValue = value; }

	public int getValue() { return mValue; }

	static DownloadState fromValue(int value) {
		for (DownloadState item : DownloadState.values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return null;
	}
}
