package pellevan.saykit.ads

import kotlin.time.Duration.Companion.seconds

object TimeConstants {
    const val unsetCode = 0
    val shortDelay = 1.seconds

    /** Banners show no sooner than this after the SDK's start, unless auto banner timeouts are disabled. */
    val longDelay = 10.seconds
}
