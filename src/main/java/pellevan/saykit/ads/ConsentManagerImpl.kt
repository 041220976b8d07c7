package pellevan.saykit.ads

import kotlinx.coroutines.flow.first

/** The consent state: whether consent was accepted, and when. */
typealias ConsentState = ConsentStorage

/**
 * GDPR consent: the popup that asks for it at init when the config makes GDPR applicable, the
 * acceptance with its time, and its revocation.
 */
class ConsentManagerImpl(parent: AppComponent) {
    /** The consent services; the popup's privacy taps reach them as the consent controller. */
    class Dependencies(parent: AppComponent) {
        val consentState: Any = ConsentState(parent)

        val logger: Logger = parent.getLogger()

        val popup = ConsentPopupPresenter(parent)

        val eventTracker: EventTracker
            get() = ServiceLocator2.eventTracker.value

        val urlOpener: Any by lazy {
            DefaultUrlOpener(BrowserLauncher(ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl, ServiceLocator2.logger.value))
        }

        val localization: LocalizationSource
            get() = ServiceLocator2.localizationHolder.value as LocalizationSource
    }

    val dependencies = Dependencies(parent)

    fun consentConfig(): ConsentConfig = SdkConfig.config.consent

    suspend fun revokeGdprConsent() = ConsentRevokeJob.run()

    /** Clears the acceptance: init asks again at the next start. */
    fun revokeConsent() = (dependencies.consentState as ConsentState).setConsentGiven(false)

    /** Google's consent form is not part of this build: the acceptance the SDK keeps is what there is to revoke. */
    fun revokeGoogleConsent() = revokeConsent()

    /**
     * The consent step of init. When GDPR applies (as isGdprApplicable tells) and no acceptance since
     * the config's gdprTimestamp holds, shows the popup once the app is in the foreground, opens the
     * privacy page on each privacy tap, and records the acceptance and its time when OK is tapped.
     */
    suspend fun showPopupIfNeeded() {
        val state = dependencies.consentState as ConsentState
        val config = consentConfig()
        if (!SdkConfig.isGdprApplicable || !config.published || config.gdprTimestamp <= 0) return
        if (state.isAccepted && config.gdprTimestamp <= state.acceptedTimestamp) return
        (ServiceLocator2.appLifecycle.value as AppLifecycleImpl).isForeground.first { it }
        val texts = listOf("gdpr_title", "gdpr_description", "gdpr_button_accept", "gdpr_button_ok", "gdpr_privacy")
            .map { LocalizationText.resolve(dependencies.localization, it) }
        try {
            dependencies.popup.showPopup(texts[0], texts[1], texts[2], texts[3], texts[4])
                .collect(PrivacyClickCollector(ConsentClickContext(dependencies)))
            state.grant()
        } catch (e: ConsentPopupException) {
            dependencies.logger.log("[ConsentManager][showPopup] failed", e)
        }
    }
}
