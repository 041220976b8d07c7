@file:JvmName("StringKt")

package pellevan.shared.util

/** A null string reads as "". */
val String?.orEmpty: String
    get() = this ?: ""

/** The trimmed string, or null when it is null or blank. */
val String?.trimOrNullIfBlank: String?
    get() = this?.trim()?.takeIf { it.isNotEmpty() }

val String.isEmpty: Boolean
    get() = length == 0

@JvmName("getOrEmptyOf")
fun getOrEmpty(value: String?): String = value ?: ""

val Float.asString: String
    get() = toString()
