/*
 * Reads settings from two sources. One is the debug app system property, loaded by loadDefaults.
 * The other is the manifest's meta-data Bundle, fetched lazily through PackageManager and cached.
 * Boolean flags are evaluated by delegating to the Flag with an optional override.
 */
package measurement;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Settings: the flags and the manifest's meta-data. */
public final class Config {
    public Object runtime;
    public String debugAppProperty;
    private Bundle metaData;

    public Config(MeasurementRuntime runtime) {
        this.runtime = runtime;
    }

    /** Reads the system property that names the app in faster debug mode. */
    public void loadDefaults() {
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. Any
            // reflective failure leaves debugAppProperty null.
            debugAppProperty = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "debug.firebase.analytics.app");
        } catch (ReflectiveOperationException e) {
            debugAppProperty = null;
        }
    }

    public boolean isEnabled(Boolean override, Flag<Boolean> flag) {
        return flag.get(override);
    }

    /** The manifest's boolean under that name, or UNINITIALIZED when it has none. */
    public ConsentValue consentSetting(String name, boolean dma) {
        // Meta-data true gives GRANTED, false gives DENIED, and a missing key gives UNINITIALIZED.
        Boolean value = getBoolean(name);
        return value == null ? ConsentValue.UNINITIALIZED : value ? ConsentValue.GRANTED : ConsentValue.DENIED;
    }

    public Boolean getBoolean(String name) {
        Bundle data = metaData();
        // containsKey separates a missing key, which returns null, from a false value.
        // Bundle.getBoolean alone returns false in both cases.
        return data != null && data.containsKey(name) ? data.getBoolean(name) : null;
    }

    public boolean isServiceSide() {
        // True only when the running app is the com.google.android.gms package itself, not an app
        // that uses it.
        return "com.google.android.gms".equals(((MeasurementRuntime) runtime).context.getPackageName());
    }

    public boolean hasDeferredCollectionOverride() {
        Bundle data = metaData();
        // Only the key's presence counts here, so a false value still returns true.
        return data != null && data.containsKey("firebase_analytics_collection_deferred");
    }

    Bundle metaData() {
        // Only a non-null Bundle is cached. When the app has no meta-data or the lookup fails,
        // every call queries PackageManager again.
        if (metaData == null) {
            Context context = ((MeasurementRuntime) runtime).context;
            try {
                metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                metaData = null;
            }
        }
        return metaData;
    }
}
