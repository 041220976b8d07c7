package pellevan.saykit

import android.os.Looper
import androidx.activity.ComponentActivity
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.ads.ActivityEventLoggerImpl
import pellevan.saykit.ads.AppLifecycleImpl
import pellevan.saykit.ads.DeviceIdHolderImpl
import pellevan.saykit.ads.DirectoryImpl
import pellevan.saykit.ads.InitializerImpl
import pellevan.saykit.ads.SdkConfig
import pellevan.saykit.ads.ServiceLocator2
import java.io.File

/** Runs the main looper's due tasks until the condition holds; fails after the timeout. */
fun awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun startActivity(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

/**
 * The jobs' calls as SayKit.kt makes them, until SayKit.kt builds: each body is SayKit's own.
 */
object SayKitCalls {
    fun attachActivity(activity: ComponentActivity) {
        synchronized(ServiceLocator2) {
            if (ServiceLocator2.isStartPending) {
                ServiceLocator2.isStartPending = false
                ServiceLocator2.application = activity.application
                ServiceLocator2.loadTimer.value
                (ServiceLocator2.appLifecycle.value as AppLifecycleImpl).start()
                ServiceLocator2.coroutineScope.value.launch { ServiceLocator2.onStarted() }
            }
        }
        (ServiceLocator2.eventLogger.value as ActivityEventLoggerImpl).attach(activity)
    }

    fun initIfNeeded(config: SayKitConfig) {
        val startTime = ServiceLocator2.startupDuration.value.value
        ServiceLocator2.coroutineScope.value.launch {
            (ServiceLocator2.initializer.value as InitializerImpl).initIfNeeded(config, null, startTime)
        }
    }

    val initializer get() = ServiceLocator2.initializer.value as InitializerImpl

    fun getRequestConfigTimestamp(): Int =
        if (initializer.state != SayKitInitState.Done) -1 else SdkConfig.config.runtime.timestamp

    fun getRemoteConfigPath(): String = File(
        (ServiceLocator2.directory.value as DirectoryImpl).cacheDir.value,
        SdkConfig.configFileName(
            (ServiceLocator2.deviceIdHolder.value as DeviceIdHolderImpl).deviceId,
            ServiceLocator2.appInfo.value.version.name,
        ),
    ).absolutePath

    fun requestRemoteConfigUpdate(): Boolean {
        val seconds = ServiceLocator2.startupDuration.value.value.inWholeSeconds.toInt()
        return if (seconds - SdkConfig.lastRequestTimestamp > 15) {
            SdkConfig.lastRequestTimestamp = seconds
            ServiceLocator2.coroutineScope.value.launch { SdkConfig.update() }
            true
        } else {
            false
        }
    }
}
