/*
 * Checks that SayKit's level, stage and extra events carry in param1 the playing seconds since
 * their matching start. Time is counted on the shadow clock only while the activity is resumed.
 * The test starts a game through startGame, steps ShadowSystemClock with advance, pauses and
 * resumes the controller, and reads each event back from the server by name. Level, stage and
 * extra timers are kept apart, and a stage or extra with no start reports 0.
 */
package pellevan.saykit

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.SharedPrefs
import pellevan.saykit.stubs.SdkServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LevelEventsTest {
    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    @Test
    fun levelStageAndExtraEventsCarryThePlayingTimeSinceTheirStart() {
        SdkServer.start("{}").use { server ->
            val controller = startGame(server)
            // Advances one second per poll until the resumed activity has counted some playing
            // time.
            awaitUntil { advance(1); SayKit.getPlayingTime() > 0 }

            // Playing time grows while the activity is resumed, and not while it is paused.
            val start = SayKit.getPlayingTime()
            SayKit.trackLevelStarted(3, score = 50, number = 1, extra1 = " e1 ", extra2 = " ", tag = "t")
            advance(7)
            assertEquals(start + 7, SayKit.getPlayingTime())
            controller.pause()
            // Idling the main looper lets the pause reach SayKit before the clock moves 100 s.
            shadowOf(Looper.getMainLooper()).idle()
            advance(100)
            assertEquals(start + 7, SayKit.getPlayingTime())
            controller.resume()
            shadowOf(Looper.getMainLooper()).idle()
            advance(2)
            SayKit.trackLevelCompleted(3, score = 80, number = 1)

            val started = server.event("level_started")
            // In level_started, param1 is the duration, which is 0 at the start, param2 the score
            // and param3 the number.
            assertEquals(listOf(0L, 50L, 1L, 3L), listOf("param1", "param2", "param3", "level").map { started.long(it) })
            // extra1 is trimmed to "e1", and a blank extra2 is sent as none.
            assertEquals(listOf("e1", null, "t"), listOf("extra", "extra2", "tag").map { started.string(it) })
            val completed = server.event("level_completed")
            // 7 s before the pause plus 2 s after the resume give 9; the 100 paused seconds do not
            // count.
            assertEquals(listOf(9L, 80L, 1L), listOf("param1", "param2", "param3").map { completed.long(it) })
            // Completing level 3 stores it as the analytic level and sends level_achieved with 3.
            assertEquals(3, SharedPrefs.getInt("SAYKIT_ANALYTIC_LEVEL"))
            assertEquals(3L, server.event("level_achieved").long("param1"))
            // The result is unused; the call only looks the event up.
            server.event("first_level_started")

            SayKit.trackLevelStageStarted(number = 2)
            advance(4)
            SayKit.trackLevelStageFailed(number = 2)
            // Stage 2 was started 4 s before it failed.
            assertEquals(listOf(4L, 2L), server.event("level_stage_failed").let { listOf(it.long("param1"), it.long("param3")) })
            assertEquals(2L, server.event("level_stage_started").long("param3"))
            // A stage that was not started has no duration.
            SayKit.trackLevelStageCompleted(number = 5)
            assertEquals(0L, server.event("level_stage_completed").long("param1"))

            // The extra is keyed by its trimmed tag; a blank tag is none.
            SayKit.trackLevelExtraStarted(number = 1, tag = " boss ")
            advance(3)
            SayKit.trackLevelExtraCompleted(score = 9, tag = "boss")
            SayKit.trackLevelExtraFailed(tag = "  ")
            // The extra was started with " boss " and completed with "boss"; the trimmed tags
            // match, so 3 s are reported.
            assertEquals(listOf(3L, 9L), server.event("level_extra_completed").let { listOf(it.long("param1"), it.long("param2")) })
            assertEquals("boss", server.event("level_extra_started").string("tag"))
            val extraFailed = server.event("level_extra_failed")
            // The tag "  " is blank, so no extra with that tag was started: the duration is 0 and
            // no tag is sent.
            assertEquals(0L, extraFailed.long("param1"))
            assertNull(extraFailed.string("tag"))

            SayKit.trackLevelFailed(3)
            // The level started at 3 has 7 + 2 + 4 + 3 = 16 s of resumed time when it fails,
            // although it was completed at 9.
            assertEquals(16L, server.event("level_failed").long("param1"))
        }
    }
}
