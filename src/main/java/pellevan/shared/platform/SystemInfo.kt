package pellevan.shared.platform

import android.content.Context

/** Screen facts of the device. */
class SystemInfo(private val context: Context) {
    class Screen(val dpi: Int)

    fun calculateScreen(): Screen = Screen(context.resources.displayMetrics.densityDpi)
}
