package pellevan.saykit.ads

object ConsentRevokeJob {
  suspend fun run() {
    val cm = ServiceLocator2.consentManager.value
    cm.dependencies.logger.log("[ConsentManager][revoke]")

    // Nothing to revoke unless consent is required and a timestamped consent was published.
    if (!SdkConfig.isGdprApplicable) return
    if (!cm.consentConfig().published || cm.consentConfig().gdprTimestamp <= 0) return

    if (cm.consentConfig().googleConsentEnabled) {
      cm.revokeGoogleConsent()
    } else {
      cm.revokeConsent()
    }
  }
}
