/*
 * Schedules one of the recorder's delayed jobs on the worker and, when fired, calls the recorder
 * method that its kind selects.
 */
package measurement;

import app.tasks.DispatchTask;

/** The recorder's delayed work. kind 0: fetch trigger URIs; 1: process triggers; 2: refresh TCF data. */
public final class ScheduledTask extends DelayedTask {
    private final EventRecorder recorder;
    private final MeasurementRuntime runtime;
    private final int kind;

    public ScheduledTask(EventRecorder recorder, MeasurementRuntime runtime, int kind) {
        this.recorder = recorder;
        this.runtime = runtime;
        this.kind = kind;
    }

    public void schedule(long delayMillis) {
        // Records the scheduling time in DelayedTask's startTime before posting.
        startTime = runtime.clock.currentTimeMillis();
        // A DispatchTask with kind 5 carries this task to the worker after delayMillis from now.
        runtime.worker.postDelayed(new DispatchTask(5, runtime, this), delayMillis);
    }

    @Override
    public void fire() {
        // Any kind other than 0 or 1 falls through to the TCF refresh.
        if (kind == 0) {
            recorder.fetchTriggers();
        } else if (kind == 1) {
            recorder.processTriggers();
        } else {
            recorder.refreshTcfData();
        }
    }
}
