/*
 * Supplies an Android Context to whoever holds an implementation.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface ContextProvider3 {
    Context getContext();
}
