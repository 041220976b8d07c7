/*
 * Connects the SDK to a catalogue store. It forwards every AdsComponent getter to the wrapped
 * component, sends requests to URLs from the network client, and passes show results on to the
 * caller. initialize reads a runtime flag, tracks it and requests the init URL built from it;
 * trackOffer requests an offer URL; show registers a shown callback before asking the catalogue
 * manager to show. All requests go through sendRequest, which passes five seconds to the HTTP
 * client, discards the response and swallows failures. Catalogue manager events are reported
 * through the event reporter from construction on.
 */
package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import pellevan.saykit.SayKitSayCatalogShownCallback
import pellevan.saykit.util.NetworkError
import pellevan.shared.platform.CatalogueManager
import pellevan.shared.util.orEmpty
import kotlin.time.Duration.Companion.seconds

class SayCatalogueManager(
    delegate: AdsComponentImpl
) : CatalogueApi,
    AdsComponent by delegate {
    /**
     * This is the same object as the constructor parameter, exposed under the AdsComponent type;
     * every method below calls through it.
     */
    val delegate: AdsComponent = delegate

    init {
        // Registered at construction, so each later catalogue event is tracked under its own name,
        // with its params as extra.
        getCatalogueManager().addCallback(CatalogueManager.EventCallback(::logEvent))
    }

    suspend fun initialize() {
        val sdkConfig = delegate.getSdkConfig()
        // The raw setting is tracked as param1, and its Boolean form picks which init URL is
        // built.
        val disableCache = sdkConfig.config.runtime.disable_say_catalogue_cache
        val disable = disableCache.asBoolean()

        delegate.getEventReporter().track(
            "sk_catalogue_cache",
            param1 = disableCache,
        )

        val url = delegate.getNetworkClient().initUrl(disable)

        delegate.getLogger().log("[SayCatalogueManager][init] url=${url}")

        // sendRequest runs on the logic context, and initialize returns only after it finishes.
        withContext(delegate.getCoroutineContexts().logic()) {
            sendRequest(url)
        }
    }

    override suspend fun show(
        placement: String?,
        params: String?,
        callback: SayKitSayCatalogShownCallback?
    ) {
        delegate.getLogger().log("[SayCatalogueManager][show] placement=${placement}, params=${params}")

        // Registered before show runs, so the callback is in place when the store reports the
        // placement. Each call adds another callback, which the store tells of that show alone.
        delegate.getCatalogueManager().addShownCallback(CatalogueManager.ShownCallback { placement ->
            notifyShown(placement, callback)
        })

        withContext(delegate.getCoroutineContexts().logic()) {
            delegate.getCatalogueManager().show(placement.orEmpty, params)
        }
    }

    override suspend fun trackOffer(source: String?) {
        delegate.getLogger().log("[SayCatalogueManager][trackOffer] source=${source}")

        val url = delegate.getNetworkClient().offerUrl(source.orEmpty)

        // Offer tracking runs on the io context, while initialize uses the logic context.
        withContext(delegate.getCoroutineContexts().io()) {
            sendRequest(url)
        }
    }

    /**
     * These overrides forward to the delegate, just as the interface delegation would.
     */
    override fun getErrorReporter(): ErrorReporter =
        delegate.getErrorReporter()

    override fun getScope(): CoroutineScope =
        delegate.getScope()

    override fun getLogger(): Logger =
        delegate.getLogger()

    override fun getCatalogueManager(): CatalogueManager =
        delegate.getCatalogueManager()

    override fun getCoroutineContexts(): DispatcherProvider =
        delegate.getCoroutineContexts()

    override fun getHttpClient(): HttpClientHolder =
        delegate.getHttpClient()

    override fun getEventReporter(): EventTracker =
        delegate.getEventReporter()

    override fun getNetworkClient(): NetworkClient =
        delegate.getNetworkClient()

    override fun getSdkConfig(): SdkConfig =
        delegate.getSdkConfig()

    private fun logEvent(name: String, params: String) {
        delegate.getEventReporter().trackEvent(
            name,
            extra = params,
        )
    }

    /**
     * Never throws. Failures are logged and reported as sk_exception, and only NetworkError is
     * also passed to the error reporter.
     */
    fun sendRequest(url: HttpUrl) {
        // The same message is reused for the log line, the failure log and the sk_exception extra.
        val message = "[SayCatalogueManager][sendRequest] url=${url}"

        delegate.getLogger().log(message)

        try {
            val httpClient = delegate.getHttpClient()
            // The response is closed without its body being read, so only whether the request
            // succeeds or fails matters.
            httpClient.request(url, 5.seconds).close()
        } catch (e: Throwable) {
            delegate.getLogger().log(message, e)
            delegate.getEventReporter().trackEvent(
                "sk_exception",
                extra = message,
                extra2 = e.message,
            )

            if (e is NetworkError) {
                delegate.getErrorReporter().report(e)
            }
        }
    }

    fun notifyShown(placement: String, callback: SayKitSayCatalogShownCallback?) {
        val message = "[SayCatalogueManager][callSayCatalogShownCallback] placement=${placement}"

        delegate.getLogger().log(message)

        // The placement is logged even when there is no callback to call.
        if (callback == null) return

        // onShown runs in a new coroutine on the component scope, so notifyShown returns without
        // waiting for it.
        delegate.getScope().launch {
            callback.onShown(placement)
        }
    }
}
