/*
 * Reads the whole source as UTF-8, closing it through use, and parses the text under the
 * "remote_v1" key. A read failure is tracked and yields null.
 */
package pellevan.saykit.ads

import kotlin.text.Charsets
import okio.BufferedSource

internal class RemoteConfigReadJob(private val source: BufferedSource) {
    suspend fun run(): RemoteConfigData? {
        val json = try {
            source.use { it.readString(Charsets.UTF_8) }
        } catch (t: Throwable) {
            SdkConfig.analytics().trackEvent("sk_exception", extra = "RemoteConfigManager", extra2 = t.message)
            return null
        }
        return SdkConfig.parse(json, "remote_v1")
    }
}
