package dorsafen.nmp.sdk.statistics;

public class StatisticHelper {

    /**
     * Resets the bitrate statistics and notifies the listeners.
     */
    public static void dataClear() {
        // Each call below notifies its listener, so a single clear can fire up to three callbacks.
        NetworkStatistics.selectedBitrateChanged(0);
        NetworkStatistics.availableBitratesChanged(null);
        PlaybackStatistics.streamBitrateChanged(0);
    }
}
