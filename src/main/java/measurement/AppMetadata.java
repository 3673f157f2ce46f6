/*
 * Immutable record of an app's package id, GMP app id and app instance id.
 */
package measurement;

public final class AppMetadata {
    public final String appId;
    public final String gmpAppId;
    public final String appInstanceId;

    public AppMetadata(String appId, String gmpAppId, String appInstanceId) {
        this.appId = appId;
        this.gmpAppId = gmpAppId;
        this.appInstanceId = appInstanceId;
    }
}
