/*
 * Supplies the SharedPreferences in which SessionStore reads and writes its session keys.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

public interface PreferencesProvider {
    SharedPreferences getSharedPreferences();
}
