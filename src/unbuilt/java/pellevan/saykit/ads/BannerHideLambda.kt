package pellevan.saykit.ads

import pellevan.saykit.SayKit

class BannerHideLambda {
    suspend operator fun invoke() {
        val adManager = SayKit.adManager
        // While no banner is loaded, nothing happens, not even tracking.
        if (adManager.bannerLoaded.value) {
            val bannerManager = adManager.dependencies.bannerManager
            val now = bannerManager.dependencies.currentDuration
            // The "hide_banner" event is tracked at most once per interval
            if (now - bannerManager.lastHideTrackedAt > hideBannerTrackInterval) {
                bannerManager.lastHideTrackedAt = now
                bannerManager.dependencies.analytics.track("hide_banner")
            }
            // With banners disabled by config, hide only tracks and leaves shouldShow and isShown
            // as they are.
            if (!bannerManager.dependencies.bannerSettings.config.disableBanner) {
                bannerManager.shouldShow = false
                val bannerController = bannerManager.dependencies.bannerComponents.dependencies.bannerController
                bannerController.dependencies.logger.log("[AdBannerManager][hide]")
                bannerController.isShown.value = false
            }
        }
    }
}
