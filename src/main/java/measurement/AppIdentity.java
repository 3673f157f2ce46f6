/*
 * Supplies the app's package name, GMP app id and AdMob app id. The GMP id is fixed at
 * construction, and initialize reads the other two. resetIdentity clears the app instance id in
 * both places it is held.
 */
package measurement;

import android.os.Bundle;

/** The app's ids: its package, its GMP app id and its AdMob app id. */
public final class AppIdentity extends RuntimeComponent {
    private final String gmpAppId;
    private String appId;
    private String admobAppId;
    public String cachedId;

    public AppIdentity(MeasurementRuntime runtime, String gmpAppId, long initId) {
        super(runtime);
        this.gmpAppId = gmpAppId;
    }

    /** Reads the ids; startup registers the component in its own step. */
    @Override
    public void initialize() {
        MeasurementRuntime runtime = runtime();
        // appId and admobAppId stay null until initialize runs.
        appId = runtime.context.getPackageName();
        Bundle metaData = runtime.config.metaData();
        // A manifest with no meta-data, or without this key, leaves admobAppId null.
        admobAppId = metaData == null ? null : metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
    }

    public String appId() {
        return appId;
    }

    public String gmpAppId() {
        return gmpAppId;
    }

    public String admobAppId() {
        return admobAppId;
    }

    /** Forgets the app instance id, stored and cached. */
    public void resetIdentity() {
        MeasurementRuntime runtime = runtime();
        runtime.state.appInstanceId.set(null);
        // Both the state's value and the recorder's copy are set to null, so readers such as
        // AppMeasurementDynamiteService.getAppInstanceId then see null.
        runtime.recorder.appInstanceId.set(null);
    }
}
