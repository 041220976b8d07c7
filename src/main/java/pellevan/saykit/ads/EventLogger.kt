package pellevan.saykit.ads

/**
 * The default-argument form of the SDK's event logging, for callers that pass every slot and a mask:
 * bits 1 to 3 default the numbers, bits 5 and 6 the strings.
 */
object EventLogger {
    @JvmStatic
    fun log(logger: EventLogger, name: String, int1: Int, int2: Int, int3: Int, string1: String?, string2: String?, mask: Int) {
        ServiceLocator2.eventTracker.value.trackEvent(
            name,
            param1 = if (mask and (1 shl 1) != 0) 0 else int1.toLong(),
            param2 = if (mask and (1 shl 2) != 0) 0 else int2.toLong(),
            param3 = if (mask and (1 shl 3) != 0) 0 else int3.toLong(),
            extra = if (mask and (1 shl 5) != 0) null else string1,
            extra2 = if (mask and (1 shl 6) != 0) null else string2,
        )
    }
}
