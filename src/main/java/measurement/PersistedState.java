/*
 * Gives named access to values kept across runs in the measurement SharedPreferences file, which
 * is opened on first use and then cached. The LongPreference and StringPreference fields take
 * this::preferences, so every read goes to the same cached file. Consent, DMA consent, the
 * measurement-enabled setting and deferred collection use their own keys here. Trigger timestamps
 * are kept only in memory. Session expiry compares a given time with the last stored activity.
 */
package measurement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicBoolean;

/** What the runtime keeps between runs, in its SharedPreferences. */
public final class PersistedState extends RuntimeComponent {
    /**
     * Thirty minutes in milliseconds.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 1800000L;
    public SharedPreferences preferencesCache;
    /**
     * The method reference is called on each read, so building these fields does not open the
     * file.
     */
    public final LongPreference firstOpen = new LongPreference(this::preferences, "first_open_time");
    public final LongPreference sessionId = new LongPreference(this::preferences, "session_id");
    public final LongPreference lastActivity = new LongPreference(this::preferences, "last_session_activity");
    public final StringPreference appInstanceId = new StringPreference(this::preferences, "app_instance_id");
    public final StringPreference rollouts = new StringPreference(this::preferences, "rollouts");
    public final StringPreference personalizedAds = new StringPreference(this::preferences, "allow_personalized_ads");
    public final StringPreference pendingValue = new StringPreference(this::preferences, "pending_install_referrer");
    public final DmaSettings dmaSettings = new DmaSettings();
    public final AtomicBoolean startupFlag = new AtomicBoolean();
    /**
     * Not persisted, so it is lost when the process ends; entries are keyed by the int trigger
     * source.
     */
    private final SparseArray<Long> triggerTimestamps = new SparseArray<>();

    public PersistedState(MeasurementRuntime runtime) {
        super(runtime);
    }

    @Override
    public void onInitialize() {
        // Opens and caches the file at initialization rather than on the first read.
        preferences();
    }

    public SharedPreferences preferences() {
        // The file is opened once; later calls return the cached instance.
        if (preferencesCache == null) {
            preferencesCache = runtime().context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
        }
        return preferencesCache;
    }

    /** The app's default preferences, where TCF data is written. */
    public SharedPreferences tcfPreferences() {
        Context context = runtime().context;
        // This is the platform's default preferences name: the package name followed by
        // "_preferences".
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public ConsentState storedConsent() {
        // When no source is stored, it reads as 100, the same default that canApplyConsent
        // compares against.
        return ConsentState.parse(preferences().getString("consent_settings", null), preferences().getInt("consent_source", 100));
    }

    void storeConsent(ConsentState consent) {
        // Writes the serialized consent and its source in one edit, so the two are applied
        // together.
        preferences().edit().putString("consent_settings", consent.serialized()).putInt("consent_source", consent.source).apply();
    }

    public boolean canApplyConsent(int source) {
        // ConsentState.takesPrecedence compares the incoming source with the stored one, which
        // defaults to 100 when none is stored.
        return ConsentState.takesPrecedence(source, preferences().getInt("consent_source", 100));
    }

    public DmaConsent storedDmaConsent() {
        String stored = preferences().getString("dma_consent_settings", null);
        // With nothing stored, it builds a DmaConsent from 100 and nulls instead of parsing.
        return stored == null ? new DmaConsent(100, null, null, null) : DmaConsent.parse(stored);
    }

    public Boolean measurementEnabledSetting() {
        // Returns null when the key was never written, so callers can tell unset from false; the
        // default true is never used because contains was checked first.
        return preferences().contains("measurement_enabled") ? preferences().getBoolean("measurement_enabled", true) : null;
    }

    public void setMeasurementEnabledSetting(Boolean enabled) {
        SharedPreferences.Editor editor = preferences().edit();
        (enabled == null ? editor.remove("measurement_enabled") : editor.putBoolean("measurement_enabled", enabled)).apply();
    }

    public void setDeferredCollection(boolean deferred) {
        preferences().edit().putBoolean("deferred_analytics_collection", deferred).apply();
    }

    /** The newest registered trigger's timestamp for each source, kept for this process. */
    public SparseArray<Long> triggerTimestamps() {
        return triggerTimestamps;
    }

    public boolean isSessionExpired(long now) {
        // Example: with last activity at 0, a now of 1800001 is expired but 1800000 is not,
        // because the test is strictly greater. A last activity that was never written reads 0.
        return now - lastActivity.get() > SESSION_TIMEOUT_MILLIS;
    }

    /** The stored DMA consent, as the service is sent it. */
    public final class DmaSettings {
        /**
         * Reads and parses the stored DMA consent again on every call.
         */
        public String value() {
            return storedDmaConsent().serialized;
        }
    }
}
