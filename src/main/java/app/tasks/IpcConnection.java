/*
 * Tracks a bound messenger service connection and the requests that use it. ConnectionTask moves
 * requests from waiting into pendingRequests while state is 2. fail rejects every request at once
 * and sets state 4, and checkIdle unbinds once nothing is queued or outstanding. The system
 * delivers the binding callbacks, and the connected binder goes to DispatchTask kind 0 on the
 * client's executor. fail and checkIdle synchronize on the connection, the lock that
 * ConnectionTask also holds.
 */
package app.tasks;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.internal.ads.RequestFailedException;

import java.util.ArrayDeque;

import support.Adapter;

/**
 * Connection to a messenger service. state: 1 connecting, 2 connected, 3 unbound, 4 failed.
 * Requests wait in {@link #waiting} until connected, then stay in {@link #pendingRequests} until
 * answered or timed out.
 */
final class IpcConnection implements ServiceConnection {
    final IpcClient client;
    final ArrayDeque<IpcRequest> waiting = new ArrayDeque<>();
    final SparseArray<IpcRequest> pendingRequests = new SparseArray<>();
    Adapter messenger;
    int state = 1;

    IpcConnection(IpcClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is handled on the executor, not inside the system callback.
        client.executor.execute(new DispatchTask(0, this, binder));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect reports code 2, the same code a failed send in ConnectionTask passes.
        fail(2, "Service disconnected");
    }

    synchronized void fail(int code, String message) {
        Log.d("MessengerIpcClient", "Disconnected (" + code + "): " + message);
        state = 4;
        // One exception instance is shared by every request failed in this call.
        RequestFailedException error = new RequestFailedException(message);
        for (IpcRequest request : waiting) {
            request.fail(error);
        }
        waiting.clear();
        for (int i = 0; i < pendingRequests.size(); i++) {
            pendingRequests.valueAt(i).fail(error);
        }
        // Both collections end up empty. Because state is now 4, checkIdle never unbinds after a
        // failure.
        pendingRequests.clear();
    }

    synchronized void checkIdle() {
        // Only a connected, idle connection unbinds. Setting state 3 keeps this from running
        // twice, since the check needs state 2.
        if (state == 2 && waiting.isEmpty() && pendingRequests.size() == 0) {
            state = 3;
            client.context.unbindService(this);
        }
    }
}
