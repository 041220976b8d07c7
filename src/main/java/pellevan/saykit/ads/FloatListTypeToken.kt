/*
 * Captures the generic type List<Float> as a Gson TypeToken for reflective deserialization.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

internal class FloatListTypeToken : TypeToken<List<Float>>()
