package pellevan.saykit.ads

/**
 * The default-argument forms of EventTracker.track and trackEvent that Kotlin would generate, for
 * callers that pass every slot and a mask: bit i set means value parameter i takes its default.
 */
object EventTrackerDefaults {
    @JvmStatic
    fun track(
        tracker: EventTracker,
        name: String,
        fillUrl: Boolean,
        isForeground: Boolean,
        message: String?,
        data: String?,
        details: String?,
        param1: Int,
        param2: Int,
        param3: Int,
        param4: Int,
        extra: String?,
        extra2: String?,
        tag: String?,
        mask: Int,
    ) = tracker.track(
        name,
        fillUrl.unless(mask, 1, false), isForeground.unless(mask, 2, false),
        message.unless(mask, 3, null), data.unless(mask, 4, null), details.unless(mask, 5, null),
        param1.unless(mask, 6, 0), param2.unless(mask, 7, 0), param3.unless(mask, 8, 0), param4.unless(mask, 9, 0),
        extra.unless(mask, 10, null), extra2.unless(mask, 11, null), tag.unless(mask, 12, null),
    )

    /** trackEvent's slots are track's: 1 to 5 are always defaulted, 6 to 9 are the numbers. */
    @JvmStatic
    fun trackEvent(
        tracker: EventTracker,
        name: String?,
        param1: Long,
        param2: Long,
        param3: Long,
        param4: Long,
        extra: String?,
        extra2: String?,
        tag: String?,
        mask: Int,
    ) = tracker.trackEvent(
        name,
        param1.unless(mask, 6, 0L), param2.unless(mask, 7, 0L), param3.unless(mask, 8, 0L), param4.unless(mask, 9, 0L),
        extra.unless(mask, 10, null), extra2.unless(mask, 11, null), tag.unless(mask, 12, null),
    )

    private fun <T> T.unless(mask: Int, bit: Int, default: T): T = if (mask and (1 shl bit) != 0) default else this
}
