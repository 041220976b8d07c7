/*
 * Shared defaults: a zero code and a 20-second minimum for the interstitial-lost interval.
 */
package pellevan.saykit.ads;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public abstract class InterstitialDefaults {
    public static final int defaultCode = 0;
    public static final long minInterval = DurationKt.toDuration(20, DurationUnit.SECONDS);
}
