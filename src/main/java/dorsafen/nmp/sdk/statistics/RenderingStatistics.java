package dorsafen.nmp.sdk.statistics;

/**
 * Provides access to rendering statistics parameters
 *
 */
public class RenderingStatistics {
    
    /** instance of the current inner rendering statistics listener */
    private static IRenderingInnerListener mInnerListener;
    
    /**
     * Returns the nominal the amount of frames rendered per second.
     * @return The nominal the amount of frames rendered per second
     */
    public static int getFramesPerSecondNominal() {
        // Each getter answers 0 when no inner listener is set, so 0 can mean either "none" or a
        // real zero.
        if(mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFramesPerSecondNominal();
    }
    
    /**
     * Returns The actual amount of frames rendered per second
     * @return The actual amount of frames rendered per second
     */
    public static int getFramesPerSecond() {
        if(mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFramesPerSecond();
    }
    
    /**
     * Returns The total number of frame drops that have occurred since playback started
     * @return The total number of frame drops
     */
    public static int getFrameDrops() {
        if(mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFrameDrops();
    }
    
    /**
     * The number of frame drops in the last second
     * @return The number of frame drops in the last second
     */
    public static int getFrameDropsPerSecond() {
        if(mInnerListener == null) {
            return 0;
        }   
        return mInnerListener.getFrameDropsPerSecond();
    }
    
    /**
     * Sets the inner listener for rendering statistics
     * @param _listener The inner listener to set
     */
    public static void setRenderingInnerListener(IRenderingInnerListener _listener) {
        // Passing null detaches the source and makes every getter here return 0.
        mInnerListener = _listener;
    }
    
}
