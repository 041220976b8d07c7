package pellevan.saykit.ads

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Becomes the default uncaught exception handler: each uncaught exception goes to the registered
 * handlers, then to the handler that was there before.
 */
class ExceptionHandlerRegistry : Thread.UncaughtExceptionHandler {
    private val previous = Thread.getDefaultUncaughtExceptionHandler()
    private val handlers = CopyOnWriteArrayList<(Throwable) -> Unit>()

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    fun register(handler: (Throwable) -> Unit) {
        handlers += handler
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        handlers.forEach { it(throwable) }
        previous?.uncaughtException(thread, throwable)
    }
}
