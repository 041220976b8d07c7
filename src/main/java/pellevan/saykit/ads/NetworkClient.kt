package pellevan.saykit.ads

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import pellevan.saykit.util.NetworkError
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** The catalogue's addresses on the SDK's servers. */
class NetworkClient {
    /** The catalogue request of init; disableCache asks the server to bypass its cache. */
    fun initUrl(disableCache: Boolean): HttpUrl = url("catalogue/init").addQueryParameter("disable_cache", disableCache.toString()).build()

    /** The request that tracks an offer of the catalogue from source. */
    fun offerUrl(source: String): HttpUrl = url("catalogue/offer").addQueryParameter("source", source).build()

    /** The catalogue page of a placement. */
    fun page(placement: String, params: String?): HttpUrl =
        url("catalogue").addQueryParameter("placement", placement).addQueryParameter("params", params).build()

    private fun url(path: String) = "${SdkConfig.serverUrl()}/$path".toHttpUrl().newBuilder()
}

/** Blocking requests to the SDK's servers. */
class HttpClientHolder(private val client: OkHttpClient) {
    /** GETs url within timeout; the caller closes the response. Failing to reach the server throws NetworkError. */
    fun request(url: HttpUrl, timeout: Duration): Response = try {
        client.newBuilder().callTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS).build()
            .newCall(Request.Builder().url(url).build()).execute()
    } catch (e: IOException) {
        throw NetworkError("[HttpClientHolder][request] url=$url", e)
    }
}
