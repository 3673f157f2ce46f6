/*
 * Keeps a reference to the upload controller. It does not extend UploadComponent, so it is not
 * counted among the controller's components.
 */
package measurement;

/** Created by the upload controller; it needs no initialization. */
public final class NetworkChecker {
    public final UploadController controller;

    public NetworkChecker(UploadController controller) {
        this.controller = controller;
    }
}
