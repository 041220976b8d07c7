/*
 * Fetches the remote config in a single authenticated HTTP call, bounded by a 15-second timeout,
 * and returns the wrapped API result.
 */
package pellevan.saykit.ads

import kotlin.time.Duration.Companion.seconds
import okhttp3.HttpUrl

private val ConfigFetchTimeout = 15.seconds

internal class ConfigFetchJob(private val api: Api, private val domain: HttpUrl, private val accessToken: String) {
    suspend fun fetch(): ApiResult<Response<ConfigDto?>> {
        return api.deps.httpClient().call(timeout = ConfigFetchTimeout, accessToken = accessToken, domain = domain)
    }
}
