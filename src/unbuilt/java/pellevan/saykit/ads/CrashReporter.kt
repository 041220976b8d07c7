package pellevan.saykit.ads

public class CrashReporter(
    private val context: AppComponent,
) : CrashSetup, CrashSource {

    override val logger
        get() = context.logger

    override val settings: CrashSettings
        get() = context.settings

    override val reportingTag
        get() = context.reportingTag

    override val crashHolder
        get() = context.crashHolder

    override val exceptionHandlers
        get() = context.exceptionHandlers

    fun reportCrash(throwable: Throwable) {
        // The message and the stack trace are each cut to 3000 characters.
        try {
            (logger as AdLogger).log(
                "[CrashTracker]",
                throwable,
            )

            Analytics.track(
                reportingTag,
                "crash",
                fillUrl = true,
                isForeground = true,
                message = throwable.localizedMessage?.take(3000) ?: "",
                data = throwable.stackTraceToString().take(3000),
            )
        } catch (e: Throwable) {
            // A failure while reporting goes to the log and Crashlytics; anything thrown after
            // that is swallowed, so reportCrash never throws.
            try {
                (logger as AdLogger).log(
                    "[CrashTracker]",
                    e,
                )

                (crashHolder as CrashlyticsHolder).crashlytics.recordException(e)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Every throwable passed to the registered handler is reported.
     */
    fun subscribeCrashHandler() {
        (exceptionHandlers as ExceptionHandlerRegistry).register { throwable -> reportCrash(throwable) }
    }
}
