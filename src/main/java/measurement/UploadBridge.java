/*
 * Only holds the upload controller it was created with.
 */
package measurement;

public final class UploadBridge {
    public final UploadController controller;

    public UploadBridge(UploadController controller) {
        this.controller = controller;
    }
}
