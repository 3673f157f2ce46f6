/*
 * Stand-in for the platform's measurement service, which runs in another app and can't run here.
 * A local Binder that implements MeasurementService: it keeps what it is sent and answers from what
 * it holds. Tests and the example register it with Robolectric's bindService shadow.
 */
package measurement;

import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalMeasurementService extends Binder implements MeasurementService {
    /** Each call received, as "method: arguments". */
    public final List<String> received = new ArrayList<>();
    /** Values held for each app id, answered by requestValue. */
    public final Map<String, String> values = new HashMap<>();
    /** Trigger URIs held for each app id, handed over once. */
    public final Map<String, List<TriggerUri>> triggers = new HashMap<>();

    public LocalMeasurementService() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized void sendCurrentScreen(long id, String name, String className, String packageName) {
        received.add("sendCurrentScreen: " + id + ", " + name + ", " + className + ", " + packageName);
    }

    @Override
    public synchronized String requestValue(AppMetadata app) {
        received.add("requestValue: " + app.appId);
        return values.get(app.appId);
    }

    @Override
    public synchronized void sendDmaState(String dmaState, AppMetadata app) {
        received.add("sendDmaState: " + dmaState);
    }

    @Override
    public synchronized List<TriggerUri> triggerUris(AppMetadata app) {
        received.add("triggerUris: " + app.appId);
        List<TriggerUri> held = triggers.remove(app.appId);
        return held == null ? new ArrayList<>() : held;
    }
}
