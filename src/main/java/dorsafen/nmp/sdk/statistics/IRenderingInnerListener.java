package dorsafen.nmp.sdk.statistics;

/**
 * Implement this interface to get rendering statistics updates.
 *
 */
public interface IRenderingInnerListener {  
    /**
     * The amount of frames rendered per second.
     * @return The amount of frames rendered per second
     */
    public int getFramesPerSecond();
    
    /**
     * The total number of frame drops that have occurred since playback started.
     * @return The total number of frame drops that have occurred since playback started
     */
    public int getFrameDrops();
    
    /**
     * The number of frame drops in the last second.
     * @return The number of frame drops in the last second.
     */
    public int getFrameDropsPerSecond();  
    
    /**
     * Nominal frame per second from timestamps.
     * @return The nominal frame per second from timestamps
     */
    public int getFramesPerSecondNominal();
}
