package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.time.Duration;

import pellevan.shared.platform.CurrentDuration;

/**
 * Keeps GDPR consent and its timestamp, mirroring each change to persistent storage and the shared
 * ConsentState.
 */
public final class ConsentStorage implements MarkerTwo, ConsentEnvironment {

    public final ConsentEnvironment environment;
    public boolean consentGiven;
    public int timestamp;

    public ConsentStorage(AppComponent appComponent) {
        this.environment = appComponent;
        // environment must be set first, because getContextSource delegates to it. The value goes
        // straight into the field, so ConsentState is not updated here.
        this.consentGiven = ((AnalyticsStorage) this.getContextSource()).getGdprConsent();
        this.timestamp = ((AnalyticsStorage) this.getContextSource()).getGdprTimestamp();
        // No stored timestamp yet: fall back to a fixed default
        if (this.getTimestamp() == 0) {
            // The default goes through setTimestamp, so it is persisted too.
            this.setTimestamp(1584621000);
        }
    }

    public final void grant() {
        ((DebugLogger) this.environment.getLogger()).log("[ConsentStorage][grant]");
        this.setConsentGiven(true);
        // Whole seconds of the current duration, truncated to int.
        int value = (int) Duration.getInWholeSeconds_impl(this.environment.getCurrentDuration().getValue_UwyO8pc());
        this.setTimestamp(value);
    }

    public final void setConsentGiven(boolean consentGiven) {
        // The global flag and the change signal are updated together under ConsentState.lock.
        // tryEmit may drop the signal if the flow cannot take it.
        synchronized (ConsentState.lock) {
            ConsentState.consentGranted = consentGiven;
            ConsentState.consentChanges.tryEmit(Unit.INSTANCE);
        }
        this.consentGiven = consentGiven;
    }

    public final void setTimestamp(int timestamp) {
        ((AnalyticsStorage) this.environment.getContextSource()).gdprTimestamp = timestamp;
        // The timestamp is written to three places: context source, saved storage and this field.
        PurchaseReporter.INSTANCE.save("SAYKIT_GDPR_TIMESTAMP", timestamp);
        this.timestamp = timestamp;
    }

    public final int getTimestamp() {
        return this.timestamp;
    }

    @Override
    public final Logger getLogger() {
        return this.environment.getLogger();
    }

    @Override
    public final CurrentDuration getCurrentDuration() {
        return this.environment.getCurrentDuration();
    }

    @Override
    public final ContextSource getContextSource() {
        return this.environment.getContextSource();
    }
}
