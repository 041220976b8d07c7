package pellevan.saykit.ads

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import kotlin.time.Duration.Companion.seconds

/**
 * Delivers the tracked events to the events server one by one, in the order they were tracked.
 * Events tracked before init names the server wait for it.
 */
class EventSender(private val scope: CoroutineScope, private val logger: DebugLogger) {
    private val queue = Channel<String>(Channel.UNLIMITED)
    private val endpoint = CompletableDeferred<HttpUrl>()
    private val started = java.util.concurrent.atomic.AtomicBoolean()

    fun send(event: String) {
        queue.trySend(event)
        if (started.compareAndSet(false, true)) {
            scope.launch { deliver() }
        }
    }

    /** Names the events server; called by init. */
    fun start(url: HttpUrl) {
        endpoint.complete(url)
    }

    private suspend fun deliver() {
        val url = endpoint.await()
        val http = ServiceLocator2.httpClient()
        for (event in queue) {
            val result = http.post(url, event, 15.seconds)
            if (result is ApiResult.Failure) {
                logger.log("[EventSender][send] failed event=$event", result.error)
            }
        }
    }
}
