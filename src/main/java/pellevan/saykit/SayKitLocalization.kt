package pellevan.saykit

/** A localized text: from the current or fallback language, from the default table, or not found. */
sealed class SayKitLocalization {
    data class Translated(val text: String) : SayKitLocalization()

    data class Default(val text: String) : SayKitLocalization()

    data class NotFound(val key: String) : SayKitLocalization()
}
