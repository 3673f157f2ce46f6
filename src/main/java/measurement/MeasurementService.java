/*
 * The binder interface the client uses to call the measurement service; every call may throw
 * RemoteException when the remote side fails.
 */
package measurement;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** The platform's measurement service, as the client calls it. */
public interface MeasurementService extends IInterface {
    /**
     * The interface token that queryLocalInterface uses to find this interface on a binder.
     */
    String DESCRIPTOR = "measurement.MeasurementService";

    void sendCurrentScreen(long id, String name, String className, String packageName) throws RemoteException;

    /** The value the service holds for the app, or null. */
    String requestValue(AppMetadata app) throws RemoteException;

    void sendDmaState(String dmaState, AppMetadata app) throws RemoteException;

    /** The trigger URIs the service holds for the app. */
    List<TriggerUri> triggerUris(AppMetadata app) throws RemoteException;
}
