package pellevan.saykit.ads;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * Kotlin Durations are stored as raw longs, so these are encoded values, not milliseconds.
 */
public abstract class TimeConstants {
    public static final int unsetCode = 0;
    public static final long shortDelay = DurationKt.toDuration(1, DurationUnit.SECONDS);
    public static final long longDelay = DurationKt.toDuration(10, DurationUnit.SECONDS);
}
