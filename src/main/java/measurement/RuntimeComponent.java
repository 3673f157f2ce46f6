/*
 * Components receive the runtime when built and count themselves on it. initialize() runs the
 * subclass hook once, counts the registration and marks the component, and checkInitialized lets
 * accessors reject a component that was never initialized.
 */
package measurement;

/**
 * Base of the runtime's components. Each is counted in componentCount when created and in
 * initializedComponents when registered; startup registers some of them in its own steps.
 */
public abstract class RuntimeComponent {
    public Object runtime;
    public boolean initialized;

    protected RuntimeComponent(MeasurementRuntime runtime) {
        this.runtime = runtime;
        // Counted in the base constructor, before any subclass field initializers run.
        runtime.componentCount++;
    }

    public void onInitialize() {
    }

    public void initialize() {
        if (initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        // The hook runs before the count and the flag change, so a hook that throws leaves the
        // component uncounted and uninitialized, and a later call runs the hook again.
        onInitialize();
        runtime().initializedComponents.incrementAndGet();
        initialized = true;
    }

    public MeasurementRuntime runtime() {
        return (MeasurementRuntime) runtime;
    }

    public void checkOnWorkerThread() {
        // Delegates to the runtime's worker, which decides whether the current thread is allowed.
        runtime().worker.checkOnWorkerThread();
    }

    public void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }
}
