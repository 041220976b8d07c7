package pellevan.shared.common

/** Wall-clock time, in milliseconds since the epoch. */
class CurrentDateTime {
    val value: Long
        get() = System.currentTimeMillis()
}
