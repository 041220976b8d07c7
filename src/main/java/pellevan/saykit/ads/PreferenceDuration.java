package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

/**
 * Keeps a Duration in memory and stores it in SharedPreferences as whole milliseconds under key.
 */
public final class PreferenceDuration {
    public long duration;
    public final String key;
    public final SharedPreferences preferences;

    public final void setValue(Object value) {
        // The in-memory value keeps full precision while the stored copy is truncated. For
        // example, 1.5 ms reads back as 1 ms after a reload. apply() writes asynchronously.
        long j = this.duration = Durations.unbox(value);
        SharedPreferences sharedPreferences = this.preferences;
        String str = this.key;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(str, Durations.inWholeMilliseconds(j));
        edit.apply();
    }

    public PreferenceDuration(SharedPreferences sharedPreferences, String str) {
        this.preferences = sharedPreferences;
        this.key = str;
        this.duration = readDuration(sharedPreferences, str);
    }

    public static long readDuration(SharedPreferences sharedPreferences, String str) {
        // A missing key reads as zero.
        return DurationKt.toDuration(sharedPreferences.getLong(str, 0L), DurationUnit.MILLISECONDS);
    }
}
