package pellevan.saykit.ads

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Turns premium on and off for the game. */
interface PremiumManager {
    suspend fun enablePremium()

    suspend fun disablePremium()
}

/** Premium as a state that the game and the banner read, kept in the SDK's preferences. */
class PremiumManagerImpl(private val preferences: SharedPreferences, private val logger: DebugLogger) : PremiumManager {
    private val state = MutableStateFlow(preferences.getBoolean(KEY, false))

    val premiums: StateFlow<Boolean> = state.asStateFlow()

    override suspend fun enablePremium() = set(true)

    override suspend fun disablePremium() = set(false)

    private fun set(premium: Boolean) {
        logger.log("[PremiumManager][set] premium=$premium")
        preferences.edit().putBoolean(KEY, premium).apply()
        state.value = premium
    }

    private companion object {
        const val KEY = "premium"
    }
}
