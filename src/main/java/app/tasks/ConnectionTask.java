/*
 * Moves requests from an IpcConnection's waiting queue into its pending map and sends each to the
 * service as a Message whose arg1 is the request id. It also schedules a 30-second DispatchTask
 * kind 1 for each request. It holds the connection's monitor throughout, the same lock that the
 * connection's synchronized fail and checkIdle use, so the queue, the map and the state change
 * together.
 */
package app.tasks;

import android.os.Message;
import android.os.RemoteException;

import java.util.concurrent.TimeUnit;

/** Kind 1: sends the requests that waited for the connection and schedules their timeouts. */
final class ConnectionTask implements Runnable {
    private final IpcConnection connection;

    ConnectionTask(IpcConnection connection, int kind) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection) {
            // The loop ends once state leaves 2. A failed send calls fail, which sets state 4 and
            // clears the queue, so the loop stops there too.
            while (connection.state == 2 && !connection.waiting.isEmpty()) {
                IpcRequest request = connection.waiting.poll();
                // The request enters pendingRequests before the send, so when the send fails, fail
                // also rejects this request, since fail walks the whole map.
                connection.pendingRequests.put(request.id, request);
                connection.client.executor.schedule(new DispatchTask(1, connection, request), 30, TimeUnit.SECONDS);
                Message message = Message.obtain();
                // arg1 carries the same id that keys pendingRequests, which is how an answer is
                // matched to its request.
                message.arg1 = request.id;
                try {
                    connection.messenger.send(message);
                } catch (RemoteException e) {
                    connection.fail(2, e.getMessage());
                }
            }
        }
    }
}
