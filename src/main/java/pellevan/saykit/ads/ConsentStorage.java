package pellevan.saykit.ads;

import pellevan.shared.platform.CurrentDuration;

/**
 * Keeps GDPR consent and its timestamp, mirroring each change to persistent storage. SayKit reads it
 * as ConsentState.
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
        // Wall-clock whole seconds, as the config's gdprTimestamp counts them.
        int value = (int) (System.currentTimeMillis() / 1000);
        this.setTimestamp(value);
    }

    public final void setConsentGiven(boolean consentGiven) {
        // Kept in storage, so that the acceptance holds at the next start.
        ((AnalyticsStorage) this.environment.getContextSource()).setGdprConsent(consentGiven);
        this.consentGiven = consentGiven;
    }

    public final void setTimestamp(int timestamp) {
        ((AnalyticsStorage) this.environment.getContextSource()).gdprTimestamp = timestamp;
        // The timestamp is written to three places: context source, saved storage and this field.
        SharedPrefs.INSTANCE.putInt("SAYKIT_GDPR_TIMESTAMP", timestamp);
        this.timestamp = timestamp;
    }

    public final int getTimestamp() {
        return this.timestamp;
    }

    /**
     * As ConsentState: whether consent was accepted, and when.
     */
    public final boolean isAccepted() {
        return this.consentGiven;
    }

    public final int getAcceptedTimestamp() {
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
