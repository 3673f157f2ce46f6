/*
 * Upload components count themselves on the controller when created and again when initialized.
 * initialize runs the hook only once, and checkInitialized rejects use before that.
 */
package measurement;

/** Base of the upload controller's components, counted like the runtime's. */
public abstract class UploadComponent {
    public final UploadController controller;
    public final Object runtime;
    private boolean initialized;

    protected UploadComponent(UploadController controller) {
        this.controller = controller;
        // Takes the controller's host, so the host must already be set when any component is
        // built.
        this.runtime = controller.host;
        controller.componentCount++;
    }

    protected void onInitialize() {
    }

    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        onInitialize();
        // Counted only after the hook returns, so a hook that throws is not counted and may be
        // retried.
        controller.initializedCount++;
        initialized = true;
    }

    public void checkOnWorkerThread() {
        controller.worker().checkOnWorkerThread();
    }

    public void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
