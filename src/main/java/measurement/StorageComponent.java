/*
 * clear() deletes the local database file by name through the context, which removes every stored
 * event at once.
 */
package measurement;

/** The local store of events not yet handed on. */
public final class StorageComponent extends RuntimeComponent {
    public StorageComponent(MeasurementRuntime runtime) {
        super(runtime);
    }

    public void clear() {
        runtime().context.deleteDatabase("google_app_measurement_local.db");
    }
}
