package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

/** A holder of the SDK's serializer: JsonSerializer is one. */
interface SerializerHolder

/** The payload JsonSerializer reads and writes; it has no fields. */
class PayloadData

class ListTypeToken : TypeToken<List<Any?>>()

class ArrayListTypeToken : TypeToken<ArrayList<Any?>>()
