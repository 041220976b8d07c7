/*
 * Keeps the SDK's analytics and ad state across app starts. Each preference wrapper is bound at
 * construction to a key in one of the parent's two stores: most use getSharedPreferences, while
 * the game context and the old currency ints use getAnalyticsPreferences. Consent, playing time
 * and the start count go straight through SharedPrefs.INSTANCE keys. Cached ids and flags live in
 * AnalyticsCache and are read and written under its monitor, and every cached setter emits on
 * AnalyticsCache.changes. The constructor increments the stored start count, so each new instance
 * counts as one more start.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.reflect.KProperty;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class AnalyticsStorage implements ContextSource, PreferencesHost {
    /**
     * Reflection handles for the delegated properties, one per persisted value, in the same order
     * as the preference fields below.
     */
    public static final KProperty[] $$delegatedProperties = {
            PropertyRefs.property(AnalyticsStorage.class, "firstInterstitialShown", "getFirstInterstitialShown()Z", 0),
            PropertyRefs.property(AnalyticsStorage.class, "advertisingId", "getAdvertisingId()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "experimentDeviceId", "getExperimentDeviceId()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelTime", "getLevelTime-UwyO8pc()J", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelChunkName", "getLevelChunkName()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelChunkNumber", "getLevelChunkNumber()I", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelChunkTime", "getLevelChunkTime-UwyO8pc()J", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelExtraTag", "getLevelExtraTag()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelExtraTime", "getLevelExtraTime-UwyO8pc()J", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelStageNumber", "getLevelStageNumber()I", 0),
            PropertyRefs.property(AnalyticsStorage.class, "levelStageTime", "getLevelStageTime-UwyO8pc()J", 0),
            PropertyRefs.property(AnalyticsStorage.class, "gameContext", "getGameContext()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "language", "getLanguage()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "attributionData", "getAttributionData()Ljava/lang/String;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "currencyHardNew", "getCurrencyHardNew()Ljava/lang/Long;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "currencySoftNew", "getCurrencySoftNew()Ljava/lang/Long;", 0),
            PropertyRefs.property(AnalyticsStorage.class, "currencyHardOld", "getCurrencyHardOld()I", 0),
            PropertyRefs.property(AnalyticsStorage.class, "currencySoftOld", "getCurrencySoftOld()I", 0),
            PropertyRefs.property(AnalyticsStorage.class, "firebaseUID", "getFirebaseUID()Ljava/lang/String;", 0)};
    /**
     * Owner of the preference stores; the three preference getters below forward to it.
     */
    public final PreferencesHost parent;
    /**
     * Mirrors the first-interstitial flag. It is seeded from AnalyticsCache when constructed and
     * updated by setFirstInterstitialShown.
     */
    public final MutableStateFlow<Boolean> stateFlow;
    /**
     * Count after this instance's own increment, so it is 1 on the very first start.
     */
    public final int startCount;
    /** Set once the first interstitial check of this start has passed the start-time rules. */
    public boolean startInterstitialTracked;
    public final PreferenceStore store;
    /**
     * Read once from SAYKIT_GDPR_TIMESTAMP at construction; later writes to that key do not change
     * this field.
     */
    public int gdprTimestamp;
    /**
     * Read from SAYKIT_ANALYTIC_LEVEL at construction. setCurrentLevel changes only this field,
     * not the stored key.
     */
    public int analyticsLevel;
    public final StringPreference advertisingIdPref;
    public final StringPreference experimentDeviceIdPref;
    public final PreferenceDuration levelTimePref;
    public final StringPreference levelChunkNamePref;
    public final IntPreference levelChunkNumberPref;
    public final PreferenceDuration levelChunkTimePref;
    public final StringPreference levelExtraTagPref;
    public final PreferenceDuration levelExtraTimePref;
    public final IntPreference levelStageNumberPref;
    public final PreferenceDuration levelStageTimePref;
    public final StringPreference gameContextPref;
    public final StringPreference languagePref;
    public final StringPreference attributionDataPref;
    /**
     * Null means the long key was never written; the currency getters then fall back to the
     * matching old int preference.
     */
    public final NullableLongPreference currencyHardNewPref;
    public final NullableLongPreference currencySoftNewPref;
    public final IntPreference currencyHardOldPref;
    public final IntPreference currencySoftOldPref;
    public final StringPreference firebaseUidPref;
    public final StringPreference playerIdPref;
    /**
     * True only when the incremented count is 1, that is, on the first construction ever on this
     * install.
     */
    public final boolean firstStart;

    /**
     * Read-modify-write on the stored count; for example, a stored 4 is written back as 5 and 5 is
     * returned.
     */
    public static int incrementStartCount() {
        int count = SharedPrefs.INSTANCE.getInt("SAYKIT_ANALYTIC_START_COUNT") + 1;
        SharedPrefs.INSTANCE.putInt("SAYKIT_ANALYTIC_START_COUNT", count);
        return count;
    }

    /**
     * All three preference getters forward to the parent, so the wrappers built in the constructor
     * share the parent's stores.
     */
    @Override
    public final SharedPreferences getSharedPreferences() {
        return this.parent.getSharedPreferences();
    }

    @Override
    public final LegacyStorage getLegacyStorage() {
        return this.parent.getLegacyStorage();
    }

    @Override
    public final SharedPreferences getAnalyticsPreferences() {
        return this.parent.getAnalyticsPreferences();
    }

    public final String getAdvertisingId() {
        return this.advertisingIdPref.value;
    }

    /**
     * Reads under the AnalyticsCache monitor, so it sees what setCachedExperimentDeviceId wrote on
     * another thread. This cached copy is separate from the persisted value that
     * getExperimentDeviceId returns.
     */
    public final String getCachedExperimentDeviceId() {
        String id;
        synchronized (AnalyticsCache.INSTANCE) {
            id = AnalyticsCache.experimentDeviceId;
        }
        return id;
    }

    public final String getExperimentDeviceId() {
        return this.experimentDeviceIdPref.value;
    }

    public final long getFirstStartTime() {
        // The stored value is whole seconds. The result is the Duration in its unboxed long form,
        // unlike getPlayingTime, which boxes it.
        return DurationKt.toDuration(SharedPrefs.INSTANCE.getInt("SAYKIT_FIRST_START_TIMESTAMP"), DurationUnit.SECONDS);
    }

    public final String getGameContext() {
        return this.gameContextPref.value;
    }

    public final boolean isCachedAnalyticsEnabled() {
        boolean enabled;
        synchronized (AnalyticsCache.INSTANCE) {
            enabled = AnalyticsCache.analyticsEnabled;
        }
        return enabled;
    }

    public final int getGdprTimestamp() {
        return this.gdprTimestamp;
    }

    /**
     * Whether the user accepted the consent popup, kept in SayKitPrefs.
     */
    public final boolean getGdprConsent() {
        // Only a stored 1 counts as consent; any other stored value reads as false.
        return SharedPrefs.INSTANCE.getInt("SAYKIT_GDPR_CONSENT") == 1;
    }

    public final void setGdprConsent(boolean consent) {
        SharedPrefs.INSTANCE.putInt("SAYKIT_GDPR_CONSENT", consent ? 1 : 0);
    }

    public final String getLanguage() {
        return this.languagePref.value;
    }

    public final int getAnalyticsLevel() {
        return this.analyticsLevel;
    }

    public final String getCachedAdvertisingId() {
        String id;
        synchronized (AnalyticsCache.INSTANCE) {
            id = AnalyticsCache.advertisingId;
        }
        return id;
    }

    public final Duration getPlayingTime() {
        // Playing time is kept as whole seconds in an int key and boxed into a Duration here.
        return (Duration) Durations.box(DurationKt.toDuration(SharedPrefs.INSTANCE.getInt("SAYKIT_PLAYING_TIME"), DurationUnit.SECONDS));
    }

    public final boolean isCachedTrackingEnabled() {
        boolean enabled;
        synchronized (AnalyticsCache.INSTANCE) {
            enabled = AnalyticsCache.trackingEnabled;
        }
        return enabled;
    }

    public final int getStartCount() {
        return this.startCount;
    }

    public final boolean isCachedInterstitialShown() {
        boolean shown;
        synchronized (AnalyticsCache.INSTANCE) {
            shown = AnalyticsCache.interstitialShown;
        }
        return shown;
    }

    public final void markInstallReferrerSent() {
        SharedPrefs.INSTANCE.putInt("SAYKIT_INSTALL_REFERRER_SENT", 1);
    }

    public final void setAdvertisingId(String advertisingId) {
        this.advertisingIdPref.setValue(advertisingId);
    }

    /**
     * The write and the change signal happen under the same lock, so a listener woken by changes
     * reads the new id.
     */
    public final void setCachedAdvertisingId(String advertisingId) {
        synchronized (AnalyticsCache.INSTANCE) {
            AnalyticsCache.advertisingId = advertisingId;
            AnalyticsCache.changes.tryEmit(Unit.INSTANCE);
        }
    }

    public final void setLanguage(String language) {
        this.languagePref.setValue(language);
    }

    // The old int preference is kept in sync, clamped to the int range.
    public final void setCurrencyHardNew(long amount) {
        this.currencyHardNewPref.setValue(Long.valueOf(amount));
        // Example: 3000000000 is stored in full in the long key, while the old int key gets
        // 2147483647; -5 goes into both unchanged.
        this.currencyHardOldPref.setValue(amount > Integer.MAX_VALUE ? Integer.MAX_VALUE : amount < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) amount);
    }

    /**
     * Same split as setCurrencyHardNew, applied to the soft currency pair.
     */
    public final void setCurrencySoftNew(long amount) {
        this.currencySoftNewPref.setValue(Long.valueOf(amount));
        this.currencySoftOldPref.setValue(amount > Integer.MAX_VALUE ? Integer.MAX_VALUE : amount < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) amount);
    }

    public final void setExperimentDeviceId(String experimentDeviceId) {
        this.experimentDeviceIdPref.setValue(experimentDeviceId);
    }

    /**
     * The flag is not written to any preference here. The cache is updated first under its lock,
     * then stateFlow; StateFlow collectors are not notified when the new value equals the current
     * one.
     */
    public final void setFirstInterstitialShown(boolean shown) {
        synchronized (AnalyticsCache.INSTANCE) {
            AnalyticsCache.firstInterstitialShown = shown;
            AnalyticsCache.changes.tryEmit(Unit.INSTANCE);
        }
        this.stateFlow.setValue(Boolean.valueOf(shown));
    }

    public final void setPlayingTime(Duration time) {
        // The fractional seconds are dropped; for example, 90.7 seconds is stored as 90.
        SharedPrefs.INSTANCE.putInt("SAYKIT_PLAYING_TIME", (int) Durations.inWholeSeconds(Durations.unbox(time)));
    }

    public final void setCachedExperimentDeviceId(String experimentDeviceId) {
        synchronized (AnalyticsCache.INSTANCE) {
            AnalyticsCache.experimentDeviceId = experimentDeviceId;
            AnalyticsCache.changes.tryEmit(Unit.INSTANCE);
        }
    }

    /**
     * The level, stage and extra that SayKit tracks, with their start times in playing time.
     */
    public final int getCurrentLevel() {
        return this.analyticsLevel;
    }

    /**
     * Changes only the in-memory level, so the value read at the next start comes from
     * SAYKIT_ANALYTIC_LEVEL, not from this call.
     */
    public final void setCurrentLevel(int level) {
        this.analyticsLevel = level;
    }

    public final Duration getLevelStartTime() {
        // Boxes the in-memory copy that PreferenceDuration loaded from level_time at construction.
        return (Duration) Durations.box(this.levelTimePref.duration);
    }

    public final void setLevelStartTime(Duration time) {
        this.levelTimePref.setValue(time);
    }

    public final int getLevelStageNumber() {
        return this.levelStageNumberPref.value;
    }

    public final void setLevelStageNumber(int number) {
        this.levelStageNumberPref.setValue(number);
    }

    public final Duration getLevelStageStartTime() {
        return (Duration) Durations.box(this.levelStageTimePref.duration);
    }

    public final void setLevelStageStartTime(Duration time) {
        this.levelStageTimePref.setValue(time);
    }

    public final String getLevelExtraTag() {
        return this.levelExtraTagPref.value;
    }

    public final void setLevelExtraTag(String tag) {
        this.levelExtraTagPref.setValue(tag);
    }

    public final Duration getLevelExtraStartTime() {
        return (Duration) Durations.box(this.levelExtraTimePref.duration);
    }

    public final void setLevelExtraStartTime(Duration time) {
        this.levelExtraTimePref.setValue(time);
    }

    public final Duration getLevelChunkStartTime() {
        // Read from level_chunk_time in milliseconds; it defaults to zero when the key was never
        // saved.
        return (Duration) Durations.box(this.levelChunkTimePref.duration);
    }

    /**
     * The number of app starts counted so far, this one included.
     */
    public final int getSessionCount() {
        return this.startCount;
    }

    /**
     * Whether the SDK writes its log; the logger follows this setting.
     */
    public final boolean getLogsEnabled() {
        // The first access through the Lazy creates the logger; later calls reuse the same
        // instance.
        return ServiceLocator2.logger.getValue().getEnabled();
    }

    public final void setLogsEnabled(boolean enabled) {
        ServiceLocator2.logger.getValue().setEnabled(enabled);
    }

    public final StateFlow<Boolean> getStateFlow() {
        return this.stateFlow;
    }

    // Falls back to the old int preference when the long one was never written.
    public final long getCurrencyHardNew() {
        Long value = this.currencyHardNewPref.value;
        // Example: if currency_hard was never saved and the old int key holds 250, the result is
        // 250.
        return value != null ? value.longValue() : this.currencyHardOldPref.value;
    }

    public final long getCurrencySoftNew() {
        Long value = this.currencySoftNewPref.value;
        return value != null ? value.longValue() : this.currencySoftOldPref.value;
    }

    /**
     * Order matters here. startCount is incremented before firstStart reads it, and languagePref
     * must exist before getLanguage is read during the migration at the end.
     */
    public AnalyticsStorage(PreferencesHost parent) {
        this.parent = parent;
        AnalyticsCache analyticsCache = AnalyticsCache.INSTANCE;
        // Seeds the flow from the cache so collectors first see the flag's current value.
        this.stateFlow = StateFlowKt.MutableStateFlow(analyticsCache.isFirstInterstitialShown());
        this.startCount = incrementStartCount();
        this.store = PreferenceFactory.store(getAnalyticsPreferences());
        SharedPrefs prefs = SharedPrefs.INSTANCE;
        this.gdprTimestamp = prefs.getInt("SAYKIT_GDPR_TIMESTAMP");
        this.analyticsLevel = prefs.getInt("SAYKIT_ANALYTIC_LEVEL");
        this.advertisingIdPref = PreferenceFactory.stringPreference(getSharedPreferences(), "advertising_id");
        this.experimentDeviceIdPref = PreferenceFactory.stringPreference(getSharedPreferences(), "experiment_device_id");
        this.levelTimePref = PreferenceFactory.durationPreference(getSharedPreferences(), "level_time");
        this.levelChunkNamePref = PreferenceFactory.stringPreference(getSharedPreferences(), "level_chunk_name");
        this.levelChunkNumberPref = PreferenceFactory.intPreference(getSharedPreferences(), "level_chunk_number");
        this.levelChunkTimePref = PreferenceFactory.durationPreference(getSharedPreferences(), "level_chunk_time");
        this.levelExtraTagPref = PreferenceFactory.stringPreference(getSharedPreferences(), "level_extra_tag");
        this.levelExtraTimePref = PreferenceFactory.durationPreference(getSharedPreferences(), "level_extra_time");
        this.levelStageNumberPref = PreferenceFactory.intPreference(getSharedPreferences(), "level_stage_number");
        this.levelStageTimePref = PreferenceFactory.durationPreference(getSharedPreferences(), "level_stage_time");
        this.gameContextPref = PreferenceFactory.stringPreference(getAnalyticsPreferences(), "game_context");
        this.languagePref = PreferenceFactory.stringPreference(getSharedPreferences(), "language");
        this.attributionDataPref = PreferenceFactory.stringPreference(getSharedPreferences(), "attribution_data");
        this.currencyHardNewPref = PreferenceFactory.nullableLongPreference(getSharedPreferences(), "currency_hard");
        this.currencySoftNewPref = PreferenceFactory.nullableLongPreference(getSharedPreferences(), "currency_soft");
        this.currencyHardOldPref = PreferenceFactory.intPreference(getAnalyticsPreferences(), "SAYKIT_ANALYTIC_HCURRENCY");
        this.currencySoftOldPref = PreferenceFactory.intPreference(getAnalyticsPreferences(), "SAYKIT_ANALYTIC_SCURRENCY");
        this.firebaseUidPref = PreferenceFactory.stringPreference(getSharedPreferences(), "firebase_uid");
        this.playerIdPref = PreferenceFactory.stringPreference(getSharedPreferences(), "player_id");
        this.firstStart = getStartCount() == 1;
        // Migrates the language from the legacy storage when none is saved yet.
        if (getLanguage() == null) {
            // A null index means there is no legacy language to migrate. The legacy storage must
            // be a LegacyStorageImpl, otherwise the cast throws ClassCastException.
            Integer legacyIndex = analyticsCache.getLegacyLanguageIndex();
            if (legacyIndex != null) {
                setLanguage(((LegacyStorageImpl) getLegacyStorage()).getLanguage(legacyIndex.intValue()));
            }
        }
    }
}
