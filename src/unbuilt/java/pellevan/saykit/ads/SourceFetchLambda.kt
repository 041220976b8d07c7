/*
 * Builds a suspend block that opens a source through ServiceLocator with the given timeout, key
 * and URL, then reads it.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl

fun fetchSourceBlock(
    timeoutMillis: Long,
    key: String,
    url: HttpUrl,
): suspend CoroutineScope.() -> Any? = {
    val source = ServiceLocator.sourceLoader.openSource(timeoutMillis, key, url)
    readSource(source)
}
