/*
 * Wraps a JobCallbacks, such as AppMeasurementJobService, so it can be passed to DispatchTask. The
 * field is typed Object but only ever holds a JobCallbacks.
 */
package common;

import measurement.JobCallbacks;

public final class JobHandler {
    public final Object callbacks;

    public JobHandler(JobCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
