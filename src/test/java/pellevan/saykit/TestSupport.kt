package pellevan.saykit

import android.os.Looper
import androidx.activity.ComponentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pellevan.saykit.stubs.SdkServer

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
 * Starts the SDK as a game does: attached in onCreate, so it sees the activity resume, then init
 * against the server until Done.
 */
fun startGame(server: SdkServer): ActivityController<ComponentActivity> {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    SayKit.attachActivity(controller.get())
    controller.start().postCreate(null).resume().visible()
    SayKit.initIfNeeded(SayKitConfig(serverUrl = server.url()))
    awaitUntil { SayKit.getInitState() == SayKitInitState.Done }
    return controller
}
