/*
 * Revokes stored consent, but only where GDPR applies and a published config with a positive GDPR
 * timestamp exists. The Google flow is used when enabled, otherwise the plain one. The log line is
 * written before any of these checks.
 */
package pellevan.saykit.ads

object ConsentRevokeJob {
  suspend fun run() {
    val consentManager = ServiceLocator2.consentManager.value
    consentManager.dependencies.logger.log("[ConsentManager][revoke]")

    if (!SdkConfig.isGdprApplicable) return
    if (!consentManager.consentConfig().published || consentManager.consentConfig().gdprTimestamp <= 0) return

    if (consentManager.consentConfig().googleConsentEnabled) {
      consentManager.revokeGoogleConsent()
    } else {
      consentManager.revokeConsent()
    }
  }
}
