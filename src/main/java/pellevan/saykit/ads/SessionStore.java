/*
 * Keeps the last session id, the last app session id and the last time in SharedPreferences. The
 * constructor reads all three once into final fields. The setters write new values only to
 * preferences, so the fields keep the values that were stored when this object was built.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import pellevan.shared.util.StringKt;

public final class SessionStore implements SessionStoreHost, PreferencesProvider {
    public final PreferencesProvider deps;
    public final String lastSession;
    public final String lastAppSession;
    public final String lastTime;

    @Override
    public SharedPreferences getSharedPreferences() {
        return deps.getSharedPreferences();
    }

    public SessionStore(PreferencesProvider dependencies) {
        this.deps = dependencies;
        this.lastSession = readPreference(getSharedPreferences(), "SAYKIT_LAST_SESSION");
        this.lastAppSession = readPreference(getSharedPreferences(), "SAYKIT_LAST_APP_SESSION");
        this.lastTime = readPreference(getSharedPreferences(), "SAYKIT_LAST_TIME");
    }

    /**
     * A missing key returns null at once, without calling the helper. A stored string is passed
     * through getTrimOrNullIfBlank before it is returned.
     */
    public static String readPreference(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        return StringKt.getTrimOrNullIfBlank(value);
    }

    public final void setLastSession(String sessionId) {
        SharedPreferences.Editor editor = deps.getSharedPreferences().edit();
        editor.putString("SAYKIT_LAST_SESSION", sessionId);
        // apply writes to disk asynchronously, but a later read from the same SharedPreferences
        // already sees the new value.
        editor.apply();
    }

    public final void setLastTime(String time) {
        SharedPreferences.Editor editor = deps.getSharedPreferences().edit();
        editor.putString("SAYKIT_LAST_TIME", time);
        editor.apply();
    }

    public final void setLastAppSession(String sessionId) {
        SharedPreferences.Editor editor = deps.getSharedPreferences().edit();
        editor.putString("SAYKIT_LAST_APP_SESSION", sessionId);
        editor.apply();
    }
}
