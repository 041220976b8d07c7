package pellevan.saykit.ads

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import pellevan.saykit.SayKitSayCatalogShownCallback
import pellevan.shared.platform.CatalogueManager

/** The catalogue as SayKit calls it. */
interface CatalogueApi {
    suspend fun show(placement: String?, params: String?, callback: SayKitSayCatalogShownCallback?)

    suspend fun trackOffer(source: String?)
}

/** Takes the errors of failed requests. */
fun interface ErrorReporter {
    fun report(error: Throwable)
}

/** The catalogue's services, from the service locator; its store shows the pages over the attached activity. */
class AdsComponentImpl(private val locator: ServiceLocator2) : AdsComponent {
    private val networkClient = NetworkClient()

    private val store by lazy {
        CatalogueManager(
            { (locator.eventLogger.value as ActivityEventLoggerImpl).activity },
            { placement, params -> networkClient.page(placement, params).toString() },
        )
    }

    private val httpClientHolder by lazy { HttpClientHolder(OkHttpClient()) }

    override fun getLogger(): Logger = locator.logger.value

    override fun getCoroutineContexts(): DispatcherProvider = locator.coroutineContexts.value

    override fun getSdkConfig(): SdkConfig = SdkConfig

    override fun getScope(): CoroutineScope = locator.coroutineScope.value

    override fun getEventReporter(): EventTracker = locator.eventTracker.value

    override fun getCatalogueManager(): CatalogueManager = store

    /** Logs the error. */
    override fun getErrorReporter(): ErrorReporter = ErrorReporter { getLogger().log("[AdsComponent][report]", it) }

    override fun getNetworkClient(): NetworkClient = networkClient

    override fun getHttpClient(): HttpClientHolder = httpClientHolder
}

/** A config flag: only 1 is true. */
fun Int.asBoolean(): Boolean = BooleanUtils.isTrue(this)
