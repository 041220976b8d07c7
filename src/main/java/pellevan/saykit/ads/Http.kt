/*
 * Wraps OkHttp calls to the SDK's servers in suspending functions that return an ApiResult instead
 * of throwing. get and post build a request and hand it to execute, which runs it on the IO
 * dispatcher with a per-call timeout. execute turns an error status or any exception into a
 * Failure. call adds Gson parsing of the config on top of get.
 */
package pellevan.saykit.ads

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/** The result of a call to the SDK's servers. */
internal sealed class ApiResult<out T> {
    /**
     * Holds the call's value; Failure holds the Throwable instead, so callers branch with when
     * rather than catching.
     */
    class Success<T>(val value: T) : ApiResult<T>()

    class Failure(val error: Throwable) : ApiResult<Nothing>()
}

/** A server answer: its status code, its parsed body and the body as received. */
internal class Response<T>(val code: Int, val body: T, val raw: String)

/** The config as the server sends it. */
internal typealias ConfigDto = RemoteConfigData

/** The SDK's servers, reached through deps.httpClient(). */
internal class Api(val deps: ServiceLocator2)

/** HTTP calls to the SDK's servers. */
internal class HttpClient(private val client: OkHttpClient, private val gson: Gson) {
    /** Fetches the remote config at domain. */
    suspend fun call(timeout: Duration, accessToken: String, domain: HttpUrl): ApiResult<Response<ConfigDto?>> =
        get(domain, timeout, accessToken).let { result ->
            when (result) {
                is ApiResult.Failure -> result
                is ApiResult.Success -> runCatching {
                    // A Gson parse error is caught like a transport error and becomes a Failure;
                    // on success the raw text is kept next to the parsed config.
                    Response(result.value.code, gson.fromJson(result.value.raw, ConfigDto::class.java), result.value.raw)
                }.fold({ ApiResult.Success(it) }, { ApiResult.Failure(it) })
            }
        }

    /**
     * The Authorization header is added only when a token is passed, so get(url, timeout) sends
     * none.
     */
    suspend fun get(url: HttpUrl, timeout: Duration, accessToken: String? = null): ApiResult<Response<Unit>> =
        execute(Request.Builder().url(url).also { if (accessToken != null) it.header("Authorization", "Bearer $accessToken") }.build(), timeout)

    suspend fun post(url: HttpUrl, json: String, timeout: Duration): ApiResult<Response<Unit>> =
        execute(Request.Builder().url(url).post(json.toRequestBody(JSON)).build(), timeout)

    private suspend fun execute(request: Request, timeout: Duration): ApiResult<Response<Unit>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Derives a client from the shared one with callTimeout set to this call's budget,
                // e.g. 15 seconds becomes 15000 ms, so each caller picks its own limit.
                client.newBuilder().callTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS).build()
                    .newCall(request).execute().use { response ->
                        val raw = response.body?.string().orEmpty()
                        // The body is read before the status check and closed by use either way; a
                        // non-2xx status throws here, and runCatching turns it into a Failure
                        // naming the code and URL.
                        if (!response.isSuccessful) error("HTTP ${response.code} for ${request.url}")
                        Response(response.code, Unit, raw)
                    }
            }.fold({ ApiResult.Success(it) }, { ApiResult.Failure(it) })
        }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
