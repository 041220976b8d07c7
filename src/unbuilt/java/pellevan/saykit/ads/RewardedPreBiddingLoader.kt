/*
 * Loads and shows rewarded ads through one MaxRewardedAd built per ad unit id, turning its
 * callbacks into RewardedAdEvent values. createAd must run first: while rewardedAd is null,
 * loading and showing do nothing and isEnabled is false. loadAd starts a load when collection of
 * resultFlow begins and returns the offer from the first event. Reload callbacks update
 * currentAdInfo and send their events to the given channel.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart

class RewardedPreBiddingLoader(
    component: AppComponent
): AdLoaderBase2(component), AdLoader2 {
    override val adType = AdType.Rewarded
    override val tag: String = "AdRewardedPreBiddingLoader"
    private val resultFlow = MutableSharedFlow<RewardedAdEvent>()
    private var rewardedAd: MaxRewardedAd? = null

    override suspend fun loadAd(): CatalogueOffer? {
        logger.debug("[$tag][loadAd]")
        // The load starts when collection begins. first() takes the first event, and any event
        // other than RewardedLoaded gives null.
        return resultFlow.onStart {
            rewardedAd?.loadAd()
        }.first().let {
            when (it) {
                is RewardedLoaded -> it.adInfo
                else -> null
            }

        }
    }

    override fun isEnabled(): Boolean = rewardedAd?.isReady == true


    fun reportReloadFailed(channel: ProducerScope<RewardedAdEvent>, error: AdError, oldAdInfo: CatalogueOffer) {
        logger.error("[$tag][onAdReloadFailed] error=$error, oldAdInfo=$oldAdInfo")
        // The current offer is cleared so that a later reload builds a fresh offer instead of
        // copying this one.
        currentAdInfo = null
        channel.trySend(RewardedReloadFailed(error, oldAdInfo))
    }

    fun onAdReloaded(channel: SendChannel<RewardedAdEvent>, expiredAd: MaxAd?, newAd: MaxAd?) {
        logger.debug("[$tag][onAdReloaded] expiredAd=$expiredAd, newAd=$newAd")
        val newAdData = AdDataFactory.build(newAd)
        val oldAdInfo = currentAdInfo
        val time = currentDuration.value
        // An existing offer is copied with the new ad data and time. Otherwise a fresh offer is
        // built from the new ad.
        val adInfo = if(oldAdInfo != null)
            CatalogueOffer.copyReloaded(oldAdInfo, newAdData, time)
        else
            toAdInfo(newAdData)
        currentAdInfo = adInfo
        channel.trySend(RewardedReloaded(oldAdInfo, adInfo))
    }


    override suspend fun show(placement: String) {
        val activity = awaitNonNull(component.activityProvider.activity)
        rewardedAd?.showAd(null, placement, activity)
    }

    override suspend fun createAd(adUnitId: String) {
        val sdk = awaitNonNull(component.sdkProvider.sdk)
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, sdk, awaitNonNull(component.activityProvider.activity)).apply {
            // Auto retries are turned off on this instance, and the listener block is launched
            // scoped to handle its callbacks.
            setExtraParameter("disable_auto_retries", "true")
            RewardedAdListenerBlock(this, this@RewardedPreBiddingLoader).also {
                LaunchHelper.runScoped(block = it)
            }
        }
    }

}
