/*
 * Declares one method that yields the Android Context its implementer holds.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
