package pellevan.saykit.ads

import android.content.SharedPreferences
import kotlin.jvm.internal.PropertyReference1Impl
import kotlin.reflect.KProperty

/** A preferences file that the SDK reads and writes through typed preferences. */
class PreferenceStore(@JvmField val preferences: SharedPreferences)

/** A String kept in memory and in preferences under key; null removes it. */
class StringPreference(private val preferences: SharedPreferences, private val key: String) {
    @JvmField
    var value: String? = preferences.getString(key, null)

    fun setValue(newValue: String?) {
        value = newValue
        preferences.edit().putString(key, newValue).apply()
    }

    fun set(newValue: String?) = setValue(newValue)
}

/** An Int kept in memory and in preferences under key; a missing key reads as 0. */
class IntPreference(private val preferences: SharedPreferences, private val key: String) {
    @JvmField
    var value: Int = preferences.getInt(key, 0)

    fun setValue(newValue: Int) {
        value = newValue
        preferences.edit().putInt(key, newValue).apply()
    }

    fun set(newValue: Int) = setValue(newValue)
}

/** A Long that may be absent, kept in memory and in preferences under key. */
class NullableLongPreference(private val preferences: SharedPreferences, private val key: String) {
    @JvmField
    var value: Long? = if (preferences.contains(key)) preferences.getLong(key, 0) else null

    fun setValue(newValue: Long?) {
        value = newValue
        preferences.edit().apply { if (newValue == null) remove(key) else putLong(key, newValue) }.apply()
    }
}

object PreferenceFactory {
    @JvmStatic
    fun store(preferences: SharedPreferences) = PreferenceStore(preferences)

    @JvmStatic
    fun stringPreference(preferences: SharedPreferences, key: String) = StringPreference(preferences, key)

    @JvmStatic
    fun intPreference(preferences: SharedPreferences, key: String) = IntPreference(preferences, key)

    @JvmStatic
    fun durationPreference(preferences: SharedPreferences, key: String) = PreferenceDuration(preferences, key)

    @JvmStatic
    fun nullableLongPreference(preferences: SharedPreferences, key: String) = NullableLongPreference(preferences, key)
}

/** The property references that a class's $$delegatedProperties lists. */
object PropertyRefs {
    @JvmStatic
    fun property(owner: Class<*>, name: String, signature: String, flags: Int): KProperty<*> =
        PropertyReference1Impl(owner, name, signature, flags)
}

/** The SDK's own Int settings, kept in its preferences under SAYKIT_* keys; a missing key reads as 0. */
object SharedPrefs {
    private val preferences get() = ServiceLocator2.getSharedPreferences()

    @JvmStatic
    fun getInt(key: String): Int = preferences.getInt(key, 0)

    @JvmStatic
    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun putFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).apply()
    }
}
