package pellevan.saykit

/**
 * The game's settings for the SDK, passed to SayKit.initIfNeeded. serverUrl points the SDK at its
 * servers; null keeps the SDK's own.
 */
class SayKitConfig(
    @JvmField val disableInterstitial: Boolean = false,
    @JvmField val enableSmartInterstitials: Boolean = false,
    @JvmField val customNotificationRequest: Boolean = false,
    @JvmField val disableBanner: Boolean = false,
    @JvmField val disableRewarded: Boolean = false,
    @JvmField val debug: Boolean = false,
    @JvmField val testMode: Boolean = false,
    @JvmField val configVersion: Int = 0,
    @JvmField val bannerBgAlpha: Int = 255,
    @JvmField val serverUrl: String? = null,
)
