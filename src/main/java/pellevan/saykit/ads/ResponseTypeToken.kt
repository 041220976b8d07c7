/*
 * Subclassing TypeToken captures the ConfigDto type so Gson can deserialize config responses into
 * it.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class ConfigResponseTypeToken : TypeToken<ConfigDto>()
