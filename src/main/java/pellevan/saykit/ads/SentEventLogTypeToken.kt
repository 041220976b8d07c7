/*
 * A Gson type token capturing SentEventLog for reflective deserialization.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

internal class SentEventLogTypeToken : TypeToken<SentEventLog>()
