package pellevan.saykit.ads

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.buffer
import okio.source
import pellevan.saykit.SayKitRemoteConfigUpdatedCallback
import java.io.File

/**
 * The remote config: fetched from the config server at init and on request, kept in the file that
 * getRemoteConfigPath names, and read from there when the server can't be reached.
 */
object SdkConfig : ChunkConfig {
    /** The SDK's own servers; SayKitConfig.serverUrl replaces it. */
    private const val DEFAULT_SERVER = "https://api.publisher.example"

    @JvmField
    @Volatile
    var config: RemoteConfigData = RemoteConfigData()

    /** Start-up second of the last accepted update request. */
    @Volatile
    var lastRequestTimestamp: Int = 0

    @Volatile
    var updatedCallback: SayKitRemoteConfigUpdatedCallback? = null

    /** Whether GDPR applies, as the config says. */
    val isGdprApplicable: Boolean
        get() = config.gdpr_applicable

    val coroutineContexts: DispatcherProvider
        get() = ServiceLocator2.coroutineContexts.value

    private val ready = CompletableDeferred<Unit>()

    private val api by lazy { Api(ServiceLocator2) }

    fun configFileName(deviceId: String, versionName: String): String = "remote_config_${deviceId}_$versionName.json"

    /** The base address of the SDK's servers, from the config the game passed to init. */
    fun serverUrl(): String =
        (ServiceLocator2.localConfig.value.config.serverUrl ?: DEFAULT_SERVER).trimEnd('/')

    fun cacheFile(): File = File(
        (ServiceLocator2.directory.value as DirectoryImpl).cacheDir.value,
        configFileName((ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, ServiceLocator2.appInfo.value.version.name),
    )

    fun analytics(): EventTracker = ServiceLocator2.eventTracker.value

    /** The init step: the server's config, else the cached one, else the defaults. */
    suspend fun load() {
        if (!sync()) {
            val file = cacheFile()
            if (file.exists()) {
                RemoteConfigReadJob(file.source().buffer()).run()?.let { config = it }
            }
        }
        ready.complete(Unit)
    }

    suspend fun awaitReady() = ready.await()

    suspend fun update() = coroutineScope { ConfigSyncLambda().invoke(this) }

    /** Fetches the config and, when it came, tells the updated callback. */
    suspend fun performConfigSync() {
        if (sync()) {
            updatedCallback?.invoke()
        }
    }

    fun parse(json: String, source: String): RemoteConfigData? = try {
        ServiceLocator2.gsonLazy.value.fromJson(json, RemoteConfigData::class.java)
    } catch (t: Throwable) {
        analytics().trackEvent("sk_exception", extra = "[SdkConfig][parse] $source", extra2 = t.message)
        null
    }

    /** Copies the config cached under an earlier app version to this version's file. */
    fun migrate(sourceVersion: String?) {
        val target = cacheFile()
        val source = File(target.parentFile, configFileName((ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId, sourceVersion ?: return))
        ServiceLocator2.logger.value.log("[SdkConfig][migrate] from=${source.name} to=${target.name}")
        if (source.exists() && !target.exists()) source.copyTo(target)
    }

    private suspend fun sync(): Boolean {
        val url = "${serverUrl()}/config".toHttpUrl().newBuilder()
            .addQueryParameter("package", ServiceLocator2.appInfo.value.packageName)
            .addQueryParameter("version", ServiceLocator2.appInfo.value.version.name)
            .build()
        val deviceId = (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId
        return when (val result = ConfigFetchJob(api, url, deviceId).fetch()) {
            is ApiResult.Failure -> {
                ServiceLocator2.logger.value.log("[SdkConfig][sync] failed", result.error)
                false
            }
            is ApiResult.Success -> {
                val fetched = result.value.body ?: return false
                config = fetched
                cacheFile().writeText(result.value.raw)
                true
            }
        }
    }
}
