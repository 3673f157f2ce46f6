/*
 * A RuntimeComponent with no state or behavior of its own beyond its link to the runtime.
 */
package measurement;

public final class DeviceInfo extends RuntimeComponent {
    public DeviceInfo(MeasurementRuntime runtime) {
        super(runtime);
    }
}
