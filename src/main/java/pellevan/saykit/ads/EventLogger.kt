package pellevan.saykit.ads

/**
 * The SDK's short event form: a name, three numbers and two strings, sent through the event
 * tracker. log is the default-argument form callers use: bits 1 to 3 of mask default the numbers
 * to 0, bits 5 and 6 the strings to null.
 */
object EventLogger {
    @JvmStatic
    fun log(logger: EventLogger, name: String, param1: Int, param2: Int, param3: Int, extra: String?, extra2: String?, mask: Int) {
        ServiceLocator2.eventTracker.value.trackEvent(
            name,
            param1 = if (mask and (1 shl 1) != 0) 0L else param1.toLong(),
            param2 = if (mask and (1 shl 2) != 0) 0L else param2.toLong(),
            param3 = if (mask and (1 shl 3) != 0) 0L else param3.toLong(),
            extra = if (mask and (1 shl 5) != 0) null else extra,
            extra2 = if (mask and (1 shl 6) != 0) null else extra2,
        )
    }

    /** A step of the game's tutorial: the tutorial's name and the step. */
    fun trackTutorialStep(name: String, step: String) {
        ServiceLocator2.eventTracker.value.trackEvent("tutorial_step", extra = name, extra2 = step)
    }
}
