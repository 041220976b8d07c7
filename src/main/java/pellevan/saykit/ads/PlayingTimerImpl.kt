package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import pellevan.shared.platform.CurrentDuration
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * The time the game has been in the foreground, over all launches: it follows the app's foreground
 * state and keeps the total in the storage. Callers update and read it under the timer's lock.
 */
class PlayingTimerImpl(
    private val storage: StorageImpl,
    private val clock: CurrentDuration,
    isForeground: StateFlow<Boolean>,
    scope: CoroutineScope,
    main: CoroutineContext,
) {
    /** The playing time as of the last update. */
    var playingTime: Duration = storage.playingTime
        private set

    /** The clock time since which foreground time is not yet counted; null in the background. */
    private var foregroundSince: Duration? = null

    init {
        scope.launch(main) {
            isForeground.collect { foreground ->
                synchronized(this@PlayingTimerImpl) {
                    update()
                    foregroundSince = if (foreground) clock.value else null
                }
            }
        }
    }

    /** The playing time, for the Java callers. */
    @get:JvmName("getElapsed")
    val elapsed: Duration
        get() = playingTime

    /** Adds the foreground time since the last update and stores the total. */
    fun update() {
        val since = foregroundSince ?: return
        val now = clock.value
        playingTime += now - since
        foregroundSince = now
        storage.playingTime = playingTime
    }
}

/** How long the current level, stage and extra have lasted, in playing time. */
class LevelTimer(val dependencies: Dependencies) {
    class Dependencies(val storage: StorageImpl, val playingTimer: PlayingTimerImpl)

    /** Zero unless level is the level last started. */
    fun levelDuration(level: Int): Duration =
        if (level == dependencies.storage.currentLevel) since(dependencies.storage.levelStartTime) else Duration.ZERO

    /** Zero unless number is the stage last started. */
    fun stageDuration(number: Int): Duration =
        if (number == dependencies.storage.levelStageNumber) since(dependencies.storage.levelStageStartTime) else Duration.ZERO

    /** Zero unless tag is the extra's tag last started. */
    fun extraDuration(tag: String?): Duration =
        if (tag == dependencies.storage.levelExtraTag) since(dependencies.storage.levelExtraStartTime) else Duration.ZERO

    private fun since(start: Duration): Duration {
        val timer = dependencies.playingTimer
        return synchronized(timer) {
            timer.update()
            timer.playingTime
        } - start
    }
}
