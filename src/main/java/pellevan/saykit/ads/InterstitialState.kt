package pellevan.saykit.ads

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Marker type with no members; InterstitialLostTracker implements it. Its companion is the lock the
 * rate-app popups take to set rateAppShown and emit on events together.
 */
interface InterstitialState {
    companion object {
        @Volatile
        var rateAppShown: Boolean = false

        /** Emits once each time a rate-app popup is shown. */
        val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    }
}
