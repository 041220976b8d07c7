/*
 * Turns an uncaught exception into a debug log line plus a tracked "crash" event. If that
 * reporting fails, it falls back to recording the secondary error in Crashlytics. Exceptions from
 * the registry only reach reportCrash after subscribeCrashHandler has been called.
 */
package pellevan.saykit.ads

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Crash reporting: the game's Crashlytics logs, exceptions and keys go to crashlytics, and each
 * uncaught exception is sent as a "crash" event.
 */
class CrashReporterImpl(
    private val logger: DebugLogger,
    private val eventTracker: EventTracker,
    val crashlytics: FirebaseCrashlytics,
    private val exceptionHandlers: ExceptionHandlerRegistry,
) {

    fun reportCrash(throwable: Throwable) {
        try {
            logger.log(
                "[CrashTracker]",
                throwable,
            )

            // Both fields are cut to 3000 characters, and a null localized message is sent as an
            // empty string.
            eventTracker.track(
                "crash",
                fillUrl = true,
                isForeground = true,
                message = throwable.localizedMessage?.take(3000) ?: "",
                data = throwable.stackTraceToString().take(3000),
            )
        } catch (e: Throwable) {
            // Failures here are swallowed, so reportCrash itself never throws back into the
            // exception handler.
            try {
                logger.log(
                    "[CrashTracker]",
                    e,
                )

                crashlytics.recordException(e)
            } catch (_: Throwable) {}
        }
    }

    fun subscribeCrashHandler() {
        exceptionHandlers.register { throwable -> reportCrash(throwable) }
    }
}
