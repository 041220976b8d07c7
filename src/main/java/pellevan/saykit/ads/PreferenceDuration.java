/*
 * Caches one Duration preference in memory. It is read once in milliseconds at construction, with
 * zero as the default, and each set updates the cache and writes back asynchronously with apply.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class PreferenceDuration {
    public long duration;
    public final String key;
    public final SharedPreferences preferences;

    public final void setValue(Object value) {
        long newDuration = Durations.unbox(value);
        this.duration = newDuration;
        SharedPreferences.Editor edit = this.preferences.edit();
        // Only whole milliseconds are saved; for example, 1.5 ms persists as 1 ms, while the
        // cached value stays 1.5 ms until the next load.
        edit.putLong(this.key, Durations.inWholeMilliseconds(newDuration));
        edit.apply();
    }

    public PreferenceDuration(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
        this.duration = readDuration(preferences, key);
    }

    public static long readDuration(SharedPreferences preferences, String key) {
        return DurationKt.toDuration(preferences.getLong(key, 0L), DurationUnit.MILLISECONDS);
    }
}
