/*
 * Carries what startup receives: the app identifier string and the initialization parameters,
 * which may be null.
 */
package measurement;

import com.google.android.gms.internal.measurement.InitializationParams;

/** What the app starts measurement with: its GMP app id and the optional initialization parameters. */
public final class StartupParams {
    public final InitializationParams initParams;
    public final String appIdentifier;

    public StartupParams(InitializationParams initParams, String appIdentifier) {
        this.initParams = initParams;
        this.appIdentifier = appIdentifier;
    }
}
