package pellevan.saykit

import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pellevan.saykit.ads.GameEventSinkImpl
import pellevan.saykit.ads.ServiceLocator2
import pellevan.saykit.stubs.SdkServer
import pellevan.shared.util.trimOrNullIfBlank
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChunkEventsTest {
    @Test
    fun chunkEventsCarryTheChunksNameNumberAndPlayingTime() {
        SdkServer.start("{}").use { server ->
            // Attached in onCreate, as a game does, so the SDK sees the activity resume.
            val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
            SayKitCalls.attachActivity(controller.get())
            controller.start().postCreate(null).resume().visible()
            SayKitCalls.initIfNeeded(SayKitConfig(serverUrl = server.url()))
            awaitUntil { SayKitCalls.initializer.state == SayKitInitState.Done }
            // Nothing is tracked before a chunk has started.
            trackChunkCompleted(" ", null)

            trackChunkStarted(" forest ", 2, """{"enemies":3}""", " boss ")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            trackChunkCompleted("  ", "t")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            trackChunkFailed("{}", null)
            awaitUntil { server.events().any { it.contains("chunk_failed") } }

            val started = server.event("chunk_started")
            assertEquals(2L, started.long("param1"))
            assertEquals(listOf("forest", """{"enemies":3}""", "boss"), listOf("extra", "extra2", "tag").map { started.string(it) })
            val completed = server.event("chunk_completed")
            assertEquals(listOf(2L, 5L), listOf("param1", "param2").map { completed.long(it) })
            assertEquals(listOf("forest", null, "t"), listOf("extra", "extra2", "tag").map { completed.string(it) })
            val failed = server.event("chunk_failed")
            assertEquals(listOf(2L, 7L), listOf("param1", "param2").map { failed.long(it) })
            assertEquals("{}", failed.string("extra2"))
            assertEquals(1, server.events().count { it.contains("chunk_completed") })
        }
    }

    // SayKit.kt's bodies of trackChunkStarted, trackChunkCompleted and trackChunkFailed (String params).
    private val sink get() = ServiceLocator2.eventSink.value as GameEventSinkImpl

    private fun trackChunkStarted(name: String?, number: Int, params: String?, tag: String?) =
        sink.chunkStarted(number, name.trimOrNullIfBlank, params.trimOrNullIfBlank, tag.trimOrNullIfBlank)

    private fun trackChunkCompleted(params: String?, tag: String?) = sink.chunkCompleted(params.trimOrNullIfBlank, tag.trimOrNullIfBlank)

    private fun trackChunkFailed(params: String?, tag: String?) = sink.chunkFailed(params.trimOrNullIfBlank, tag.trimOrNullIfBlank)
}
