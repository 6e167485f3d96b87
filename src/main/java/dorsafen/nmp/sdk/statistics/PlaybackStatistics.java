package dorsafen.nmp.sdk.statistics;

/**
 * 
 * Provides access to download statistics about the bit rates of decoded content
 *
 */
public class PlaybackStatistics {
    
    /**
     * Starts at 0, so a first report of 0 causes no notification.
     */
    private static int mStreamBitrate = 0;
    
    private static IPlaybackInnerListener playbackInnerListener;
    private static IPlaybackStatisticsListener playbackStatisticsListener;
    
    /**
     * Get the buffered duration in milliseconds.
     * @return Buffered duration in milliseconds
     */
    public static int getBufferedDuration() {
        // With no inner listener the buffered duration is reported as 0 ms rather than failing.
        if(playbackInnerListener == null) {
            return 0;
        }
        return playbackInnerListener.getBufferedDuration();
    }

    /**
     * Returns the bit rate of currently decoded  content.
     * @return Returns the bit rate of currently decoded  content
     */
    public static int getStreamBitrate() {
        return mStreamBitrate;
    }
    
    /**
     * Sets the Playback statistics listener
     * @param _listener The listener to set for playback statistics
     */
    public static void setPlaybackListener(IPlaybackStatisticsListener _listener) {
        playbackStatisticsListener = _listener;
    }
    
    /**
     * Sets the inner listener for playback statistics
     * @param _listener The inner listener to set for playback statistics
     */
    public static void setPlaybackInnerListener(IPlaybackInnerListener _listener) {
        playbackInnerListener = _listener;
    }
    
    /**
     * Informs the playback about the new stream bitrate
     * @param _bitrate The new stream bitrate
     */
    public static void streamBitrateChanged(int _bitrate) {
        // Notifies only on a real change; repeating 4000 after 4000 calls no listener, while going
        // from 4000 to 0 does.
        if(_bitrate != mStreamBitrate) {
            mStreamBitrate = _bitrate;
            if(playbackStatisticsListener != null) {
                playbackStatisticsListener.streamBitrateChanged();
            }
        }
    }

}
