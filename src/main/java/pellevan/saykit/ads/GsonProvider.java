/*
 * Supplies a Gson instance through a single getter.
 */
package pellevan.saykit.ads;

import com.google.gson.Gson;

public interface GsonProvider {
   Gson getGson();
}
