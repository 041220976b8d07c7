package pellevan.saykit

/** An ad was displayed. */
data class SayKitAdDisplayedData(
    val revenue: Double,
    val adUnitId: String,
    val networkName: String,
    val creativeId: String?,
)

/** An ad paid its revenue. */
data class SayKitAdRevenuePaidData(
    val adUnitId: String,
    val revenue: Double,
    val networkPlacement: String?,
)

/** An ad was shown and closed; dateTime is in milliseconds since the epoch. */
data class SayKitAdShownData(
    val dateTime: Long,
    val networkName: String,
    val creativeId: String?,
)
