/*
 * Reads and writes one long under a fixed key. It fetches the SharedPreferences from the supplier
 * on every call, so the store can be opened lazily by its owner.
 */
package measurement;

import android.content.SharedPreferences;

import java.util.function.Supplier;

public final class LongPreference {
    private final Supplier<SharedPreferences> preferences;
    private final String key;

    public LongPreference(Supplier<SharedPreferences> preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public long get() {
        // A key that was never written reads as 0.
        return preferences.get().getLong(key, 0L);
    }

    public void set(long value) {
        // Each set makes its own editor and applies it.
        preferences.get().edit().putLong(key, value).apply();
    }
}
