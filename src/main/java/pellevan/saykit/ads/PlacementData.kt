/*
 * Placement record read from JSON by Gson, with each field mapped from its serialized key and
 * defaulting to null.
 */
package pellevan.saykit.ads

import com.google.gson.annotations.SerializedName

class PlacementData (
    @SerializedName("place") val name: String? = null,
    @SerializedName("group") val group: String? = null,
    @SerializedName("status") val status: PlacementStatus? = null,
    @SerializedName("type") val type: String? = null
)
