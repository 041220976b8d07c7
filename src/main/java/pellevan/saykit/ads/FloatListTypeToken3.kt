/*
 * Captures the generic type List<Float> so Gson can read float lists.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class FloatListTypeToken3 : TypeToken<List<Float>>()
