package pellevan.saykit.ads

import kotlin.coroutines.CoroutineContext

/** DispatcherHolder's dispatchers under the names SayKit and the services read. */
class CoroutineContextsImpl : DispatcherHolder() {
    @Suppress("UNCHECKED_CAST")
    val main: Lazy<CoroutineContext> = mainDispatcherLazy as Lazy<CoroutineContext>

    @Suppress("UNCHECKED_CAST")
    val logic: Lazy<CoroutineContext> = logicContextLazy as Lazy<CoroutineContext>
}
