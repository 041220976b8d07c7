/*
 * Declares a loader that loads and shows ads, suspending through a Kotlin Continuation, and
 * reports its ad unit id.
 */
package pellevan.saykit.ads;

import kotlin.coroutines.Continuation;

public interface AdLoader {
    Object show(String placement, AdFormatType adFormatType, Continuation continuation);

    Object load(Float value, AdErrorProvider adErrorProvider, Continuation continuation);

    String getAdUnitId();
}
