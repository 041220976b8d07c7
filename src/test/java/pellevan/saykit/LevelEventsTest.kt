package pellevan.saykit

import android.os.Looper
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.EventTrackerDefaults
import pellevan.saykit.ads.GameEventSinkImpl
import pellevan.saykit.ads.LevelTimer
import pellevan.saykit.ads.PlayingTimerImpl
import pellevan.saykit.ads.ProgressEvents
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.ads.SharedPrefs
import pellevan.saykit.ads.StorageImpl
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.trimOrNullIfBlank
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LevelEventsTest {
    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun levelStageAndExtraEventsCarryThePlayingTimeSinceTheirStart() {
        SdkServer.start("{}").use { server ->
            // Attached in onCreate, as a game does, so the SDK sees the activity resume.
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKitCalls.attachActivity(controller.get())
            controller.start().postCreate(null).resume().visible()
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }
            awaitUntil { advance(1); getPlayingTime() > 0 }

            // Playing time grows while the activity is resumed, and not while it is paused.
            val start = getPlayingTime()
            trackLevelStarted(3, score = 50, number = 1, extra1 = " e1 ", extra2 = " ", tag = "t")
            advance(7)
            assertEquals(start + 7, getPlayingTime())
            controller.pause()
            shadowOf(Looper.getMainLooper()).idle()
            advance(100)
            assertEquals(start + 7, getPlayingTime())
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            advance(2)
            trackLevelCompleted(3, score = 80, number = 1)

            val started = server.event("level_started")
            assertEquals(listOf(0L, 50L, 1L, 3L), listOf("param1", "param2", "param3", "level").map { started.long(it) })
            assertEquals(listOf("e1", null, "t"), listOf("extra", "extra2", "tag").map { started.string(it) })
            val completed = server.event("level_completed")
            assertEquals(listOf(9L, 80L, 1L), listOf("param1", "param2", "param3").map { completed.long(it) })
            assertEquals(3, SharedPrefs.getInt("SAYKIT_ANALYTIC_LEVEL"))
            assertEquals(3L, server.event("level_achieved").long("param1"))
            server.event("first_level_started")

            trackLevelStageStarted(number = 2)
            advance(4)
            trackLevelStageFailed(number = 2)
            assertEquals(listOf(4L, 2L), server.event("level_stage_failed").let { listOf(it.long("param1"), it.long("param3")) })
            assertEquals(2L, server.event("level_stage_started").long("param3"))
            // A stage that was not started has no duration.
            trackLevelStageCompleted(number = 5)
            assertEquals(0L, server.event("level_stage_completed").long("param1"))

            // The extra is keyed by its trimmed tag; a blank tag is none.
            trackLevelExtraStarted(number = 1, tag = " boss ")
            advance(3)
            trackLevelExtraCompleted(score = 9, tag = "boss")
            trackLevelExtraFailed(tag = "  ")
            assertEquals(listOf(3L, 9L), server.event("level_extra_completed").let { listOf(it.long("param1"), it.long("param2")) })
            assertEquals("boss", server.event("level_extra_started").string("tag"))
            val extraFailed = server.event("level_extra_failed")
            assertEquals(0L, extraFailed.long("param1"))
            assertNull(extraFailed.string("tag"))

            trackLevelFailed(3)
            assertEquals(16L, server.event("level_failed").long("param1"))
        }
    }

    // The jobs' bodies as SayKit.kt has them, without the interstitial lost tracker's lines and the
    // chunkCompleted/chunkFailed calls: the ads code they need joins later.
    private val sdkLogger get() = ServiceLocator2.eventSink.value

    private fun getPlayingTime(): Int {
        val timer = ServiceLocator2.playingTimer.value as PlayingTimerImpl
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }

        return playingTime.inWholeSeconds.toInt()
    }

    private fun trackLevelStarted(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sink = sdkLogger
        val extra1Trimmed = extra1.trimOrNullIfBlank
        val extra2Trimmed = extra2.trimOrNullIfBlank
        val tagTrimmed = tag.trimOrNullIfBlank
        val sinkImpl = sink as GameEventSinkImpl

        val levelTimer = sinkImpl.dependencies.levelTimer as LevelTimer
        (levelTimer.dependencies.storage as StorageImpl).currentLevel = level
        SharedPrefs.putInt("SAYKIT_ANALYTIC_LEVEL", level)
        val storage = levelTimer.dependencies.storage
        val timer = levelTimer.dependencies.playingTimer as PlayingTimerImpl
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        (storage as StorageImpl).levelStartTime = playingTime

        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_started", 0L, score, number.toLong(), 0L, extra1Trimmed,
            extra2Trimmed, tagTrimmed, 638,
        )
        ProgressEvents.onLevelStarted()
    }

    private fun trackLevelCompleted(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).levelDuration(level)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_completed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tag.trimOrNullIfBlank, 574,
        )
        ProgressEvents.onLevelCompleted(level)
    }

    private fun trackLevelFailed(level: Int, score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).levelDuration(level)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_failed", duration.inWholeSeconds, score, number.toLong(), 0L,
            extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tag.trimOrNullIfBlank, 574,
        )
    }

    private fun trackLevelStageStarted(number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val levelTimer = sinkImpl.dependencies.levelTimer as LevelTimer
        (levelTimer.dependencies.storage as StorageImpl).levelStageNumber = number
        val storage = levelTimer.dependencies.storage
        val timer = levelTimer.dependencies.playingTimer as PlayingTimerImpl
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        (storage as StorageImpl).levelStageStartTime = playingTime

        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_stage_started", 0L, 0L, number.toLong(), 0L, extra1.trimOrNullIfBlank,
            extra2.trimOrNullIfBlank, tag.trimOrNullIfBlank, 766,
        )
    }

    private fun trackLevelStageCompleted(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).stageDuration(number)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_stage_completed", duration.inWholeSeconds, score,
            number.toLong(), 0L, extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tag.trimOrNullIfBlank, 574,
        )
    }

    private fun trackLevelStageFailed(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).stageDuration(number)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_stage_failed", duration.inWholeSeconds, score, number.toLong(),
            0L, extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tag.trimOrNullIfBlank, 574,
        )
    }

    private fun trackLevelExtraStarted(number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val tagTrimmed = tag.trimOrNullIfBlank
        val levelTimer = sinkImpl.dependencies.levelTimer as LevelTimer
        (levelTimer.dependencies.storage as StorageImpl).levelExtraTag = tagTrimmed
        val storage = levelTimer.dependencies.storage
        val timer = levelTimer.dependencies.playingTimer as PlayingTimerImpl
        val playingTime = synchronized(timer) {
            timer.update()
            timer.playingTime
        }
        (storage as StorageImpl).levelExtraStartTime = playingTime

        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_extra_started", 0L, 0L, number.toLong(), 0L, extra1.trimOrNullIfBlank,
            extra2.trimOrNullIfBlank, tagTrimmed, 766,
        )
    }

    private fun trackLevelExtraCompleted(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val tagTrimmed = tag.trimOrNullIfBlank
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).extraDuration(tagTrimmed)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_extra_completed", duration.inWholeSeconds, score,
            number.toLong(), 0L, extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tagTrimmed, 574,
        )
    }

    private fun trackLevelExtraFailed(score: Long = 0, number: Int = 0, extra1: String? = null, extra2: String? = null, tag: String? = null) {
        val sinkImpl = sdkLogger as GameEventSinkImpl
        val tagTrimmed = tag.trimOrNullIfBlank
        val duration = (sinkImpl.dependencies.levelTimer as LevelTimer).extraDuration(tagTrimmed)
        EventTrackerDefaults.trackEvent(
            sinkImpl.dependencies.eventTracker, "level_extra_failed", duration.inWholeSeconds, score, number.toLong(),
            0L, extra1.trimOrNullIfBlank, extra2.trimOrNullIfBlank, tagTrimmed, 574,
        )
    }
}
