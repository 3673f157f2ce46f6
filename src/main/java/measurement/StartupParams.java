package measurement;

import com.google.android.gms.internal.measurement.v0_2;

/** What the app starts measurement with: its GMP app id and the optional initialization parameters. */
public final class StartupParams {
    public final v0_2 initParams;
    public final String appIdentifier;

    public StartupParams(v0_2 initParams, String appIdentifier) {
        this.initParams = initParams;
        this.appIdentifier = appIdentifier;
    }
}
