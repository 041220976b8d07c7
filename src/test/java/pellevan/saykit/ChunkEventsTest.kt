/*
 * Checks the chunk events: trimmed name and tag, params sent as text or as JSON, the chunk number,
 * and the playing time in seconds since the chunk started, with time moved on by
 * ShadowSystemClock.
 */
package pellevan.saykit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.stubs.SdkServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChunkEventsTest {
    @Test
    fun chunkEventsCarryTheChunksNameNumberAndPlayingTime() {
        SdkServer.start("{}").use { server ->
            startGame(server)
            // Nothing is tracked before a chunk has started.
            SayKit.trackChunkCompleted(" ", null)

            // Name and tag are trimmed; the params string goes as is.
            SayKit.trackChunkStarted(" forest ", 2, """{"enemies":3}""", " boss ")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            // A blank params string is sent as none, and the stored name fills extra.
            SayKit.trackChunkCompleted("  ", "t")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            // Completing does not end the chunk: the failure still reports chunk 2 and 7 seconds,
            // 5 plus 2, from its start.
            SayKit.trackChunkFailed("{}", null)

            val started = server.event("chunk_started")
            assertEquals(2L, started.long("param1"))
            assertEquals(listOf("forest", """{"enemies":3}""", "boss"), listOf("extra", "extra2", "tag").map { started.string(it) })
            val failed = server.event("chunk_failed")
            assertEquals(listOf(2L, 7L), listOf("param1", "param2").map { failed.long(it) })
            assertEquals("{}", failed.string("extra2"))
            // single holds because the completion sent before any chunk started produced nothing.
            val completed = server.events("chunk_completed").single()
            assertEquals(listOf(2L, 5L), listOf("param1", "param2").map { completed.long(it) })
            assertEquals(listOf("forest", null, "t"), listOf("extra", "extra2", "tag").map { completed.string(it) })

            // Map params go as JSON; a level's end closes the chunk with none.
            SayKit.trackChunkStarted("cave", 3, mapOf("keys" to 2), null)
            SayKit.trackChunkCompleted(mapOf("hp" to 1), "m")
            SayKit.trackChunkFailed(mapOf("hp" to 0))
            SayKit.trackLevelCompleted(1)
            // Three completions in all: the forest one, the explicit cave one and the one from the
            // level's end.
            val closed = server.events("chunk_completed", 3)
            assertEquals("""{"keys":2}""", server.event("chunk_started").string("extra2"))
            assertEquals(listOf("cave", """{"hp":0}"""), server.event("chunk_failed").let { listOf(it.string("extra"), it.string("extra2")) })
            // The level's closing completion carries neither params nor tag, and its param1 is
            // still the chunk number 3.
            assertEquals(listOf("""{"hp":1}""", "m", null, null), closed.drop(1).flatMap { listOf(it.string("extra2"), it.string("tag")) })
            assertEquals(3L, closed.last().long("param1"))
        }
    }
}
