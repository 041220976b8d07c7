/*
 * Lists the services chunk tracking needs: interstitial-loss tracking, chunk state, analytics,
 * chunk config and a serializer.
 */
package pellevan.saykit.ads;

public interface ChunkDependencies {
    InterstitialState getInterstitialLostTracker();

    ChunkState getChunkState();

    ReportingTag getAnalytics();

    ChunkConfig getChunkConfig();

    SerializerHolder getSerializer();
}
