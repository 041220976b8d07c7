package pellevan.saykit.ads

import pellevan.saykit.SayKit

object ConsentRevokeJob {
  suspend fun run() {
    val cm = SayKit.consentManager as ConsentManagerImpl
    cm.deps.logger.d("[ConsentManager][revoke]")

    // Nothing to revoke unless consent is required and a timestamped consent was published.
    if (!ConfigRepository.consentRequired) return
    if (!cm.consentState().published || cm.consentState().gdprTimestamp <= 0) return

    if (cm.consentState().googleConsentEnabled) {
      cm.revokeGoogleConsent()
    } else {
      cm.revokeConsent()
    }
  }
}
