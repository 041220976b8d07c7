package pellevan.saykit.ads

import android.app.Activity
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.ref.WeakReference

/** Holds the game's activity that SayKit.attachActivity hands in, and logs its lifecycle events. */
class ActivityEventLoggerImpl(private val logger: DebugLogger) {
    /** The last attached activity; the SDK shows its screens over it. */
    val activityFlow = MutableStateFlow<WeakReference<Activity>?>(null)

    val activity: Activity?
        get() = activityFlow.value?.get()

    fun <T> attach(activity: T) where T : Activity, T : LifecycleOwner {
        logger.log("[ActivityEventLogger][attach] activity=${activity.javaClass.name}")
        activityFlow.value = WeakReference(activity)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            logger.log("[ActivityEventLogger][${event.name}] activity=${activity.javaClass.name}")
        })
    }
}
