package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

/** JsonSerializer2 plays the serializer SayKit reads as JsonSerializer. */
typealias JsonSerializer = JsonSerializer2

/** A holder of the SDK's serializer: JsonSerializer2 is one. */
interface SerializerHolder

/** The payload JsonSerializer2 reads and writes; no caller fills it yet, so it has no fields. */
class PayloadData

class ListTypeToken : TypeToken<List<Any?>>()

class ArrayListTypeToken : TypeToken<ArrayList<Any?>>()
