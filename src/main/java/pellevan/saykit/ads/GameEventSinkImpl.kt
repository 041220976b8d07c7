package pellevan.saykit.ads

/**
 * Where SayKit's level, stage, extra and chunk events go: ChunkTracker tracks the chunks; the level
 * timer, the tracker, the JSON serializer and the lost-interstitial tracker serve the others.
 */
class GameEventSinkImpl(val dependencies: Dependencies) : ChunkTracker(dependencies.chunks) {
    class Dependencies(
        val levelTimer: LevelTimer,
        val eventTracker: EventTracker,
        val jsonSerializer: JsonSerializer,
        val interstitialLostTracker: InterstitialState = (ServiceLocator2.adManager.value as AdManagerImpl).dependencies.interstitialLostTracker,
    ) {
        private val chunkState = ChunkStateImpl(levelTimer.dependencies.storage, levelTimer.dependencies.playingTimer)

        /** What ChunkTracker reads. */
        val chunks: ChunkDependencies = object : ChunkDependencies {
            override fun getInterstitialLostTracker(): InterstitialState = this@Dependencies.interstitialLostTracker

            override fun getChunkState(): ChunkState = this@Dependencies.chunkState

            override fun getAnalytics(): ReportingTag = ReportingTag(eventTracker)

            override fun getChunkConfig(): ChunkConfig = SdkConfig

            override fun getSerializer(): SerializerHolder = jsonSerializer
        }
    }
}

/**
 * The player's progress milestones, each sent once per install while progress events are enabled
 * (the config's runtime.disable_progress_events = 1 turns them off): tutorial_completed, whose flag
 * SayKit keeps under tutorialCompletedKey, first_level_started, and level_achieved with each new
 * highest level completed.
 */
object ProgressEvents {
    const val tutorialCompletedKey = "SAYKIT_PROGRESS_TUTORIAL_COMPLETED"
    private const val FIRST_LEVEL_STARTED_KEY = "SAYKIT_PROGRESS_FIRST_LEVEL_STARTED"
    private const val LEVEL_ACHIEVED_KEY = "SAYKIT_PROGRESS_LEVEL_ACHIEVED"

    val isEnabled: Boolean
        get() = !BooleanUtils.isTrue(SdkConfig.config.runtime.disable_progress_events)

    fun send(name: String, level: Int = 0) {
        ServiceLocator2.eventTracker.value.trackEvent(name, param1 = level.toLong())
    }

    fun onLevelStarted() {
        if (isEnabled && SharedPrefs.getInt(FIRST_LEVEL_STARTED_KEY) == 0) {
            send("first_level_started")
            SharedPrefs.putInt(FIRST_LEVEL_STARTED_KEY, 1)
        }
    }

    fun onLevelCompleted(level: Int) {
        if (isEnabled && level > SharedPrefs.getInt(LEVEL_ACHIEVED_KEY)) {
            send("level_achieved", level)
            SharedPrefs.putInt(LEVEL_ACHIEVED_KEY, level)
        }
    }
}
