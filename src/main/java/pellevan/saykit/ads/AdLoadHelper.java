/*
 * Loads an ad through the given AdLoader with a value and no error provider.
 */
package pellevan.saykit.ads;

import kotlin.coroutines.Continuation;

public abstract class AdLoadHelper {
    public static Object load(AdLoader adLoader, Float value, Continuation continuation) {
        return adLoader.load(value, null, continuation);
    }
}
