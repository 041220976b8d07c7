package pellevan.saykit.ads

internal class BannerHideLambda(private val adManager: AdManagerImpl) {
    suspend operator fun invoke() {
        // While no banner is loaded, nothing happens, not even tracking.
        if (adManager.bannerLoaded.value) {
            val bannerManager = adManager.dependencies.bannerManager
            val now = bannerManager.dependencies.currentDuration.value
            // The "hide_banner" event is tracked at most once per interval
            if (now - bannerManager.lastHideTrackedAt > hideBannerTrackInterval) {
                bannerManager.lastHideTrackedAt = now
                bannerManager.dependencies.analytics.track("hide_banner")
            }
            // With banners disabled by config, hide only tracks and leaves shouldShow and isVisible
            // as they are.
            if (!bannerManager.dependencies.bannerSettings.config.disableBanner) {
                bannerManager.shouldShow = false
                val bannerController = bannerManager.dependencies.bannerController
                bannerController.dependencies.logger.log("[AdBannerManager][hide]")
                bannerController.isVisible.value = false
            }
        }
    }
}
