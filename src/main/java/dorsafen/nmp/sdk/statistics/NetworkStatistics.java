package dorsafen.nmp.sdk.statistics;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Provides access to usage statistics of the player
 *
 */
public class NetworkStatistics {
    /**
     * Provides access to adaptive bit rate streaming status parameters
     *
     */
    public static class AdaptiveStreaming {
        
        /** Currently selected bit rate. */
        static int mCurBitrate;  
        
        /** Available bit rates */
        static int mAvailableBitrates[]; 
        
        /** instance of the class */
        private static AdaptiveStreaming instance = new AdaptiveStreaming();  
        
        private AdaptiveStreaming() {}
        
        /**
         * Private, so callers reach the single shared instance through
         * NetworkStatistics.getAdaptiveStreaming().
         */
        private static AdaptiveStreaming getInstance() {
            return instance;
        }
        
        /**
         * Returns the bit rate of the currently selected adaption set.
         * @return Returns the bit rate of the currently selected adaption set.
         */
        public int getSelectedBitrate() {
            // Holds the last value given to selectedBitrateChanged, which is 0 after
            // StatisticHelper.dataClear().
            return mCurBitrate;
        }

        /**
         * Returns a vector containing the bit rates available in this stream.
         * @return Returns a vector containing the bit rates available in this stream
         */
        public int[] getAvailableBitrates() {
            // Returns the stored array itself, not a copy, and returns null before any update or
            // after StatisticHelper.dataClear().
            return mAvailableBitrates;
        }    
        
        /**
         * Returns the average playlist bitrate. Always returns 0.
         * @return Returns the average playlist bitrate.
         */
        public int getAveragePlaylistBitrate() {
            // No playlist average is tracked, so this stays 0 whatever the stream.
            return 0; 
        }
    }
    
    /**
     * Provides access to content server parameters.
     */
    public static class ContentServer {        
        /* instance of the class */
        private static ContentServer instance = new ContentServer();   
        
        private ContentServer() {}
        
        private static ContentServer getInstance() {
            return instance;
        }
        
        /**
         * Returns the currently used content URL
         * @return Returns the currently used content URL
         */
        public String getUrl() {
            // An empty string stands for "no inner listener"; a set listener's own return value is
            // passed through unchanged.
            String temp = "";
            if(networkInnerListener != null) {
                temp = networkInnerListener.getContentUrl();
            }
            return temp;
        }
        
        /**
         * Returns the last seen final URL for the current streaming, or an empty string if no inner listener is set.
         * @return The last seen final URL
         */
        public String getFinalUrl() {
            String temp = "";
            if(networkInnerListener != null) {
                temp = networkInnerListener.getFinalUrl();
            }
            return temp;
        }
        
      /**
       * Returns the last seen final IP address of the media, or an empty string if no inner listener is set.
       * @return  The last seen final IP address of the media
       */
        public String getFinalIPAddress() {
            String temp = "";
            if(networkInnerListener != null) {
                temp = networkInnerListener.getFinalIPAddress();
            }
            return temp;
        }
    }
    
    /**
     * Byte and bitrate figures come live from the inner listener on each call and are 0 when none
     * is set.
     */
    public static class NetworkUsage{  

        /* instance of the class */
        private static NetworkUsage instance = new NetworkUsage();   

        private NetworkUsage() { }

        private static NetworkUsage getInstance() {
            return instance;
        }  

        
        /** 
         * Returns the total number of bytes of content downloaded.
         * @return Returns the total number of bytes of content downloaded. 
         */
        public int getBytesDownloaded() {
            // Counts are int, so the download total is limited to Integer.MAX_VALUE bytes.
            int temp = 0;
            if(networkInnerListener != null) {
                temp = networkInnerListener.getBytesDownloaded();
            }
            return temp;
        }
        
        /** 
         * Returns the current download bit rate.
         * @return Returns the current download bit rate. 
         */
        public int getDownloadBitrate() {
            int temp = 0;
            if(networkInnerListener != null) {
                temp = networkInnerListener.getDownloadBitrate();
            }
            return temp;
        }

        /**
         * Returns the average download bit rate.
         * @return Returns the average download bit rate.
         */
        public int getDownloadBitrateAverage() {

            int temp = 0;
            if(networkInnerListener != null) {
                temp = networkInnerListener.getDownloadBitrateAverage();
            }
            return temp;
        }

    }
    
    /**
     * The nested singletons read this field directly, so swapping it changes what every holder of
     * those instances sees.
     */
    private static INetworkInnerListener networkInnerListener;
    /* HTTP Status code returned by the most recently executed HTTP request. */
    private static int mHttpCode;
    /* HTTP message returned by the most recently executed HTTP request. */
    private static String mHttpMessage = "";
    /* Error identifier returned by the most recently executed HTTP request. */
    private static int mError = 0;
    
    /**
     * Only one listener is kept; setting a new one replaces the previous one, and null turns
     * notification off.
     */
    private static INetworkStatisticsListener netWorkStatisticsListener;
    
    /**
     * Returns the classe for adaptive bitrate streaming parameters
     * @return  The classe for adaptive bitrate streaming parameters
     */
    public static AdaptiveStreaming getAdaptiveStreaming() {
        return AdaptiveStreaming.getInstance();
    }
    
    /**
     * Returns the classe for content server parameters
     * @return  the classe for content server parameters
     */
    public static ContentServer getContentServer() {
        return ContentServer.getInstance();
    }
    
    /**
     * Returns the classe for content usage statistics
     * @return  the classe for content usage statistics
     */
    public static NetworkUsage getUsage() {
        return NetworkUsage.getInstance();
    }
    
    /**
     * Sets the network statistics listener
     * @param _listener The network statistics listener to be called when the characteristics
     * of the used content change
     */
    public static void setNetworkListener(INetworkStatisticsListener _listener) {
        netWorkStatisticsListener = _listener; 
    }
    
    /**
     * Sets network interface to get and calculate the inner statistics
     * @param _listener The inner interface to be set
     */
    public static void setINetworkInnerListener(INetworkInnerListener _listener) {
        networkInnerListener = _listener;
    }

    /**
     * inform availiable bitrates changed
     * @param availableBitrates The new values of the available bitrates
     */
    public static void availableBitratesChanged(int availableBitrates[]) {
        // The value is stored before the listener is called, so a listener that reads
        // getAvailableBitrates() sees the new array.
        AdaptiveStreaming.mAvailableBitrates = availableBitrates;
        if (netWorkStatisticsListener != null ) { netWorkStatisticsListener.availableBitratesChanged(); }
    }

    /**
     * inform selected bitrate changed
     * @param selectedBitrate The new value of the selected bitrate
     */
    public static void selectedBitrateChanged(int selectedBitrate) {
        // Unlike PlaybackStatistics.streamBitrateChanged, this notifies even when the value is
        // unchanged.
        AdaptiveStreaming.mCurBitrate = selectedBitrate;
        if (netWorkStatisticsListener != null ) { netWorkStatisticsListener.selectedBitrateChanged(); }  
    }

    /**
     * inform media URL changed
     * @param mediaURL The new media URL
     */
    public static void urlChanged(String mediaURL) {
        // The URL argument is not stored; listeners fetch URL details through ContentServer, which
        // asks the inner listener.
        if (netWorkStatisticsListener != null)  { netWorkStatisticsListener.urlChanged(); }  
    }
    
    /**
     * inform error status changed
     */
    public static void errorChanged() {
        // Only notifies; the error values themselves are stored separately by setHttpStatus.
        if (netWorkStatisticsListener != null)  { netWorkStatisticsListener.errorChanged(); } 
    }    

    /**
     * Sets all three fields together without notifying; call errorChanged() afterwards if
     * listeners must learn of it.
     */
    public static void setHttpStatus(int magnaError, int httpStatusCode, String httpMessage) {
        mError = magnaError;
        mHttpCode = httpStatusCode;
        mHttpMessage = httpMessage;
       
    }
    
    /**
     * Returns to the "no request yet" state: code 0, error 0, empty message.
     */
    public static void resetHttpError() {
        NMPLog.i("NetworkStatistics", "resetHttpError()");
        mHttpCode = 0;
        mError = 0;
        mHttpMessage = "";
    }

    /**
    * HTTP Status code returned by the most recently executed HTTP request.
    * @return HTTP status code of the most recently requested URL.
    */
    public static int getHttpError() {
         return mHttpCode;
    }
    
    /**
    * Message returned by the most recently executed HTTP request.
    * This exposed an empty-string "" if the message is not available or if no request was sent yet.
    * @return Message returned by the most recently executed HTTP request.
    */
    public static String getHttpMessage() {
         return mHttpMessage;
    }
    
    /**
    * Error code returned by player-specific error handling.
    * @return Error identifier returned by the most recently executed HTTP request.
    */
    public static int getError() {
        return mError;
    }
}
