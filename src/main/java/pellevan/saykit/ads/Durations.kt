package pellevan.saykit.ads

import kotlin.time.Duration

/**
 * Kotlin Duration members under names Java can call: in Java a Duration is its raw long, and
 * Kotlin's own names for these members can't be written there.
 */
object Durations {
    @JvmStatic
    @JvmName("zero")
    fun zero(): Duration = Duration.ZERO

    @JvmStatic
    @JvmName("box")
    fun box(value: Duration): Any = value

    @JvmStatic
    @JvmName("unbox")
    fun unbox(value: Any): Duration = value as Duration

    @JvmStatic
    @JvmName("equal")
    fun equal(a: Duration, b: Duration): Boolean = a == b

    @JvmStatic
    @JvmName("compare")
    fun compare(a: Duration, b: Duration): Int = a.compareTo(b)

    @JvmStatic
    @JvmName("inWholeSeconds")
    fun inWholeSeconds(value: Duration): Long = value.inWholeSeconds

    @JvmStatic
    @JvmName("inWholeMilliseconds")
    fun inWholeMilliseconds(value: Duration): Long = value.inWholeMilliseconds
}
