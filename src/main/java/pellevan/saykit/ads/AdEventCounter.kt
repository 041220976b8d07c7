/*
 * Counts interstitial and rewarded impressions and loads in two places at once. One set is stored
 * in preferences under fixed keys, and the other is a set of plain counters that start at zero for
 * each instance. An interstitial shown as a replacement also increments the replace-reward
 * counters. Any other impression type changes nothing.
 */
package pellevan.saykit.ads

internal class AdEventCounter(
    appComponent: AppComponent,
) : SessionSource by appComponent {

    /**
     * These delegate to stored preferences, so their values outlive this instance.
     */
    private var interstitialImpressions by intPreference(preferences, "interstitial_impression")
    private var interstitialReplaceRewardImpressions by intPreference(preferences, "rewarded_interstitial_impression")
    var rewardedImpressions by intPreference(preferences, "rewarded_impression")
    private var interstitialLoads by intPreference(preferences, "interstitial_load")
    var rewardedLoads by intPreference(preferences, "rewarded_load")

    /**
     * In-memory counters that are not persisted and start at zero with each new instance.
     */
    var interstitialImpressionCount = 0
    var interstitialReplaceRewardImpressionCount = 0
    var rewardedImpressionCount = 0
    var interstitialLoadCount = 0
    var rewardedLoadCount = 0

    fun incrementImpressions(type: ImpressionData, replaced: Boolean) {
        val sessionId = session.sessionId

        logger.debug("[AdEventCounter][incrementImpressions] type=$type, isReplace=$replaced, session=$sessionId")

        when (type) {
            ImpressionData.Rewarded -> {
                rewardedImpressions += 1
                rewardedImpressionCount += 1
            }
            ImpressionData.Interstitial -> {
                interstitialImpressions += 1
                interstitialImpressionCount += 1

                // A replaced interstitial counts both as an interstitial and as a replace-reward
                // impression.
                if (replaced) {
                    interstitialReplaceRewardImpressions += 1
                    interstitialReplaceRewardImpressionCount += 1
                }
            }
            else -> { }
        }
    }

    /**
     * Loads follow the same rules as impressions, except that no replace counter exists.
     */
    fun incrementLoads(type: ImpressionData) {
        val sessionId = session.sessionId

        logger.debug("[AdEventCounter][incrementLoads] type=$type, session=$sessionId")

        when (type) {
            ImpressionData.Rewarded -> {
                rewardedLoads += 1
                rewardedLoadCount += 1
            }
            ImpressionData.Interstitial -> {
                interstitialLoads += 1
                interstitialLoadCount += 1
            }
            else -> { }
        }
    }
}
