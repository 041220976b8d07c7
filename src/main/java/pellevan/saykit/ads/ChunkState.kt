package pellevan.saykit.ads

import kotlin.time.Duration

/** ChunkTracker's chunk events. */
interface ChunkEvents

/** The settings of chunk tracking: the remote config. */
interface ChunkConfig

/** The chunk the game started last. */
interface ChunkState

/** A chunk: its number, how long it has lasted in playing time, and its name. */
class ChunkInfo(@JvmField val number: Int, @get:JvmName("getDuration") val duration: Duration, @JvmField val name: String?)

/** The current chunk as the storage keeps it: name, number and start, in playing time. */
class ChunkStateImpl(storage: StorageImpl, playingTimer: PlayingTimerImpl) : ChunkState {
    class Deps(private val storage: StorageImpl, private val playingTimer: PlayingTimerImpl) {
        fun getContextSource(): ContextSource = storage

        fun getElapsedTimer(): PlayingTimerImpl = playingTimer
    }

    @JvmField
    val deps = Deps(storage, playingTimer)

    /** The chunk last started, or null while none was. */
    fun getCurrentChunk(): ChunkInfo? {
        val storage = deps.getContextSource() as StorageImpl
        val name = storage.levelChunkNamePref.value
        val number = storage.levelChunkNumberPref.value
        if (name == null && number == 0) return null
        val timer = deps.getElapsedTimer()
        val now = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        return ChunkInfo(number, now - storage.levelChunkStartTime, name)
    }
}
