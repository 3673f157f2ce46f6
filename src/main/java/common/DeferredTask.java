/*
 * A Runnable that takes the ServiceConnector from a DispatchTask's argument and posts that
 * connector's ServiceClient.retryConnection to the runtime's worker.
 */
package common;

import app.tasks.DispatchTask;

import measurement.ServiceClient;
import measurement.ServiceConnector;

/** Kind 7: the delayed retry of a failed service connection, run on the runtime's worker. */
public final class DeferredTask implements Runnable {
    private final DispatchTask task;

    public DeferredTask(DispatchTask task, int kind) {
        this.task = task;
    }

    @Override
    public void run() {
        // The argument must be a ServiceConnector; any other value throws ClassCastException.
        ServiceClient client = ((ServiceConnector) task.argument).client;
        // The retry runs on the worker, not on the thread that runs this task.
        client.runtime().worker.post(client::retryConnection);
    }
}
