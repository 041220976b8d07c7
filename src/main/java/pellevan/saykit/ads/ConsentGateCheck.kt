/*
 * Decides whether consent is settled: it returns true only when no consent is required or limited,
 * the config is published and a GDPR timestamp exists.
 */
package pellevan.saykit.ads

internal object ConsentGateCheck {
    fun check(
        requiresConsent: Boolean,
        isGdprConsentLimited: Boolean,
        published: Boolean,
        hasGdprTimestamp: Boolean,
    ): Boolean {
        if (requiresConsent || isGdprConsentLimited || !published || !hasGdprTimestamp) return false
        return true
    }
}
