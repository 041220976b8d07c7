/*
 * Interface with one method that supplies an Android Context.
 */
package pellevan.saykit.ads;

import android.content.Context;

public interface ContextProvider2 {

    Context getContext();
}
