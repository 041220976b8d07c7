package pellevan.saykit.ads

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.time.Duration.Companion.seconds

/**
 * The install's attribution (campaign and creative) as the SDK's attribution server knows it, kept
 * in storage once known. AttributionVisibilityCollector shows the sink while the app is visible.
 */
object AttributionRepository {
    class Attribution(private val campaign: String?, private val creative: String?) {
        fun campaign(): String? = campaign

        fun creative(): String? = creative
    }

    private val sink by lazy { AttributionSink() }

    internal val storage: StorageImpl
        get() = ServiceLocator2.storage.value as StorageImpl

    /** The attribution, or null while it is in progress. */
    fun attribution(): Attribution? =
        storage.attributionDataPref.value?.let { ServiceLocator2.gsonLazy.value.fromJson(it, Attribution::class.java) }

    fun eventTracker(): EventTracker = ServiceLocator2.eventTracker.value

    @JvmStatic
    fun getLogger(): Logger = ServiceLocator2.logger.value

    @JvmStatic
    fun getSink(): Any = sink

    /** The init step: follows the app's visibility. */
    fun start() {
        ServiceLocator2.coroutineScope.value.launch {
            (ServiceLocator2.appLifecycle.value as AppLifecycleImpl).isForeground.collect(AttributionVisibilityCollector.instance)
        }
    }
}

/** While the app is visible and the attribution is unknown, asks the attribution server for it. */
class AttributionSink {
    private var job: Job? = null

    fun show() {
        if (AttributionRepository.attribution() != null) return
        job = ServiceLocator2.coroutineScope.value.launch {
            val url = "${SdkConfig.serverUrl()}/attribution".toHttpUrl().newBuilder()
                .addQueryParameter("device_id", (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId).build()
            when (val result = ServiceLocator2.httpClient().get(url, 15.seconds)) {
                is ApiResult.Failure -> ServiceLocator2.logger.value.log("[AttributionManager][fetch] not known yet", result.error)
                is ApiResult.Success -> runCatching {
                    ServiceLocator2.gsonLazy.value.fromJson(result.value.raw, AttributionRepository.Attribution::class.java)!!
                    AttributionRepository.storage.attributionDataPref.setValue(result.value.raw)
                }
            }
        }
    }

    fun hide() {
        job?.cancel()
    }
}
