/*
 * Tracks the resumed activity and foreground state through the application's activity lifecycle
 * callbacks. Neither value changes until start registers them; a resume stores the activity and
 * sets the flow true, and a pause clears both.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's foreground state, followed from the activities' lifecycle. */
interface AppLifecycle {
    companion object {
        /** The resumed activity, or null while none is. */
        @Volatile
        var foregroundActivity: Activity? = null
    }
}

class AppLifecycleImpl(private val application: Application) : AppLifecycle, Application.ActivityLifecycleCallbacks {
    /** True while an activity of the app is resumed. */
    val isForeground = MutableStateFlow(false)

    fun start() {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        AppLifecycle.foregroundActivity = activity
        isForeground.value = true
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears the shared activity only if it is still the paused one, so a pause never erases a
        // different activity stored by a later resume.
        if (AppLifecycle.foregroundActivity === activity) {
            AppLifecycle.foregroundActivity = null
        }
        // Turns false on every pause, whatever activity is stored; the next resume sets it back.
        isForeground.value = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
