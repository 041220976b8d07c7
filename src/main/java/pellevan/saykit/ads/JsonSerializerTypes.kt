package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

/** The name SayKit and the game events use for JsonSerializer2. */
typealias JsonSerializer = JsonSerializer2

/** A holder of the SDK's serializer: JsonSerializer2 is one. */
interface SerializerHolder

/** The payload JsonSerializer2 reads and writes; it has no fields. */
class PayloadData

class ListTypeToken : TypeToken<List<Any?>>()

class ArrayListTypeToken : TypeToken<ArrayList<Any?>>()
