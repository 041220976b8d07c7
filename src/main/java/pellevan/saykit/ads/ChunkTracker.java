/*
 * Reports the lifecycle of level chunks to analytics. Every dependency getter forwards to the
 * wrapped delegate, so the tracker keeps no state of its own. chunkStarted stores the chunk's
 * name, number and start time in preferences, then sends "chunk_started" and notifies the
 * interstitial-loss tracker. chunkCompleted and chunkFailed read the current chunk from the chunk
 * state and report its number, name and duration. Both do nothing when there is no current chunk.
 */
package pellevan.saykit.ads;

public class ChunkTracker implements ChunkEvents, ChunkDependencies {

    public final ChunkDependencies delegate;

    public ChunkTracker(ChunkDependencies dependencies) {
        this.delegate = dependencies;
    }

    @Override
    public InterstitialState getInterstitialLostTracker() {
        return this.delegate.getInterstitialLostTracker();
    }

    @Override
    public ChunkState getChunkState() {
        return this.delegate.getChunkState();
    }

    @Override
    public ReportingTag getAnalytics() {
        return this.delegate.getAnalytics();
    }

    @Override
    public ChunkConfig getChunkConfig() {
        return this.delegate.getChunkConfig();
    }

    @Override
    public SerializerHolder getSerializer() {
        return this.delegate.getSerializer();
    }

    /**
     * Returns early when the chunk state has no current chunk. Otherwise the event carries the
     * chunk's own number and name and its duration in whole seconds, followed by the caller's
     * chunkName and chunkType.
     */
    public final void chunkCompleted(String chunkName, String chunkType) {
        ChunkInfo chunk = ((ChunkStateImpl) getChunkState()).getCurrentChunk();
        if (chunk == null) {
            return;
        }
        EventTrackerDefaults.trackEvent(getAnalytics().tracker, "chunk_completed", chunk.number, Durations.inWholeSeconds(chunk.getDuration()), 0L, 0L, chunk.name, chunkName, chunkType, 830);
    }

    /**
     * Mirrors chunkCompleted field for field; only the event name "chunk_failed" differs.
     */
    public final void chunkFailed(String chunkName, String chunkType) {
        ChunkInfo chunk = ((ChunkStateImpl) getChunkState()).getCurrentChunk();
        if (chunk == null) {
            return;
        }
        EventTrackerDefaults.trackEvent(getAnalytics().tracker, "chunk_failed", chunk.number, Durations.inWholeSeconds(chunk.getDuration()), 0L, 0L, chunk.name, chunkName, chunkType, 830);
    }

    public final void chunkStarted(int chunkNumber, String chunkName, String event, String rating) {
        // The chunk state must be a ChunkStateImpl to reach its deps, or this cast throws
        // ClassCastException.
        ChunkStateImpl chunkState = (ChunkStateImpl) delegate.getChunkState();
        StringPreference namePreference = ((AnalyticsStorage) chunkState.deps.getContextSource()).levelChunkNamePref;
        // Name and number are stored before the start time, all through AnalyticsStorage
        // preferences.
        namePreference.set(chunkName);
        IntPreference numberPreference = ((AnalyticsStorage) chunkState.deps.getContextSource()).levelChunkNumberPref;
        numberPreference.set(chunkNumber);
        ContextSource contextSource = chunkState.deps.getContextSource();
        PlayingTimerImpl timer = chunkState.deps.getElapsedTimer();
        long elapsed;
        // Update and read happen in one synchronized block on the timer, so code that locks the
        // same timer cannot change it between the two calls.
        synchronized (timer) {
            timer.update();
            elapsed = timer.getElapsed();
        }
        // The start time saved is the play timer's elapsed value, boxed as a duration, not a
        // wall-clock time.
        PreferenceDuration startPreference = ((AnalyticsStorage) contextSource).levelChunkTimePref;
        startPreference.setValue(Durations.box(elapsed));
        // The event carries the chunk number and the caller's event and rating, with zero in the
        // duration and other numeric slots.
        EventTrackerDefaults.trackEvent(delegate.getAnalytics().tracker, "chunk_started", chunkNumber, 0L, 0L, 0L, chunkName, event, rating, 958);
        // The interstitial-loss tracker is logged and notified last, after name, number and start
        // time are all stored.
        InterstitialLostTracker lostTracker = (InterstitialLostTracker) delegate.getInterstitialLostTracker();
        ((DebugLogger) lostTracker.deps.getLogger()).log("[AdInterstitialLostTracker][chunkStarted]");
        lostTracker.onChunkStarted();
    }
}
