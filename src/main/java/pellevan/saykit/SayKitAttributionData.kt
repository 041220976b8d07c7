/*
 * Attribution result: a status with its text form, plus campaign and creative.
 */
package pellevan.saykit

enum class SayKitAttributionStatus(val text: String) {
    Ready("ready"),
    InProgress("in_progress"),
}

data class SayKitAttributionData(
    val status: SayKitAttributionStatus,
    val campaign: String,
    val creative: String,
)
