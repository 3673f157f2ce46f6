/*
 * Reads and writes one string under a fixed key. It fetches the SharedPreferences from the
 * supplier on every call, so the store can be opened lazily.
 */
package measurement;

import android.content.SharedPreferences;

import java.util.function.Supplier;

public final class StringPreference {
    private final Supplier<SharedPreferences> preferences;
    private final String key;

    public StringPreference(Supplier<SharedPreferences> preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public String get() {
        // A key that was never written reads as null.
        return preferences.get().getString(key, null);
    }

    public void set(String value) {
        preferences.get().edit().putString(key, value).apply();
    }
}
