/*
 * Holds a reference to the upload controller it was created with, and nothing more.
 */
package measurement;

/** Created by the upload controller; it needs no initialization. */
public final class Fetcher {
    public final UploadController controller;

    public Fetcher(UploadController controller) {
        this.controller = controller;
    }
}
