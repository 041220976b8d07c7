/*
 * Hands out an Android Context through one getter and nothing else.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface ContextHolder4 {
   Context getContext();
}
