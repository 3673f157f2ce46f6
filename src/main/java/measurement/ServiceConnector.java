/*
 * Receives the platform's binding events for a ServiceClient and reposts each one to the worker.
 * ServiceConnection callbacks arrive on the main thread, so this keeps client state changes on the
 * worker only.
 */
package measurement;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.tasks.DispatchTask;

import com.google.android.gms.common.ConnectionResult;

/** The service connection of a ServiceClient; each event is handled on the worker. */
public final class ServiceConnector implements ServiceConnection {
    public final ServiceClient client;

    ServiceConnector(ServiceClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Looks the interface up on the binder by DESCRIPTOR before handing it to the worker.
        MeasurementService service = (MeasurementService) binder.queryLocalInterface(MeasurementService.DESCRIPTOR);
        client.runtime().worker.post(() -> client.onConnected(service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The DispatchTask carries the component name and this connector to the worker.
        client.runtime().worker.post(new DispatchTask(16, name, this));
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // A binding that died is passed on as a ConnectionResult with SERVICE_DISABLED.
        client.runtime().worker.post(new DispatchTask(17, new ConnectionResult(ConnectionResult.SERVICE_DISABLED), this));
    }
}
