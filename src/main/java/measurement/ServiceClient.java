/*
 * Binds to the measurement service and runs calls against it on the worker thread. enqueue runs a
 * call at once when a service is held; otherwise it queues the call and binds. onConnected, posted
 * by ServiceConnector, stores the service and drains the queue in order. call wraps a Call so that
 * it goes through enqueue; send logs any RemoteException and records the time of each successful
 * request.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/** The client of the measurement service; calls wait in a queue until it is connected. */
public final class ServiceClient extends RuntimeComponent {
    public MeasurementService service;
    public ScheduledExecutorService retryExecutor;
    public long lastRequestTime;
    private final ServiceConnector connector = new ServiceConnector(this);
    private final List<Runnable> queued = new ArrayList<>();
    /**
     * True only while a bindService call has succeeded and has not been undone.
     */
    private boolean bound;

    public ServiceClient(MeasurementRuntime runtime) {
        super(runtime);
    }

    interface Call {
        void run(MeasurementService service) throws RemoteException;
    }

    public void connect() {
        if (!bound) {
            Intent intent = new Intent("com.google.android.gms.measurement.START").setPackage("com.google.android.gms");
            // When bindService returns false, bound stays false, so the next connect tries again.
            bound = runtime().context.bindService(intent, connector, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (bound) {
            // Unbinds only when bound; the service reference is cleared either way.
            runtime().context.unbindService(connector);
            bound = false;
        }
        service = null;
    }

    public void retryConnection() {
        disconnect();
        connect();
    }

    void onConnected(MeasurementService service) {
        checkOnWorkerThread();
        this.service = service;
        // Copies and clears the queue before running, and service is already set, so a call that
        // enqueues again while running executes at once instead of being queued and dropped by the
        // clear.
        List<Runnable> calls = new ArrayList<>(queued);
        queued.clear();
        for (Runnable call : calls) {
            call.run();
        }
    }

    public static void onDisconnected(ServiceClient client, ComponentName name) {
        // Only the service is cleared and bound stays true, so connect() will not rebind; new
        // calls wait in the queue until onConnected runs again.
        client.checkOnWorkerThread();
        client.service = null;
        client.runtime().log.verbose.logWith(name, "Disconnected from device MeasurementService");
    }

    public void enqueue(Runnable call) {
        checkOnWorkerThread();
        // Queued calls run in the order they arrived once the service connects.
        if (service != null) {
            call.run();
        } else {
            queued.add(call);
            connect();
        }
    }

    void call(Call call) {
        enqueue(() -> send(call));
    }

    void send(Call call) {
        try {
            call.run(service);
            // Reached only when the call did not throw, so lastRequestTime marks the last
            // successful send.
            onRequestSent();
        } catch (RemoteException e) {
            runtime().log.error.logWith(e, "Failed to send to the service");
        }
    }

    public void onRequestSent() {
        // Uses elapsed realtime, which keeps counting through sleep and ignores changes to the
        // wall clock.
        lastRequestTime = runtime().clock.elapsedRealtime();
    }

    public void requestValue(AtomicReference<String> value) {
        // The value is set on the worker when the call runs, which may be after this method
        // returns if the service is not yet connected.
        call(service -> value.set(service.requestValue(appMetadata(false))));
    }

    public void sendDmaState(String dmaState) {
        call(service -> service.sendDmaState(dmaState, appMetadata(false)));
    }

    /** Calls made on the service's side need no binding. */
    public boolean usesDirectChannel() {
        return runtime().config.isServiceSide();
    }

    public boolean isServiceAvailable() {
        return bound;
    }

    public AppMetadata appMetadata(boolean withInstanceId) {
        MeasurementRuntime runtime = runtime();
        AppIdentity identity = runtime.identity();
        // The instance id is included only when asked for; otherwise it is null.
        return new AppMetadata(identity.appId(), identity.gmpAppId(), withInstanceId ? runtime.recorder.appInstanceId.get() : null);
    }
}
