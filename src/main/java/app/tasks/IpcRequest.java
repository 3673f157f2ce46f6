/*
 * Pairs a request id, which matches the Message arg1 and the pendingRequests key, with a
 * TaskCompletionSource whose task callers wait on for the answer.
 */
package app.tasks;

import android.os.Message;

import com.google.android.gms.internal.ads.RequestFailedException;
import com.google.android.gms.tasks.TaskCompletionSource;

/** One request to the messenger service; its task completes with the answer or fails. */
final class IpcRequest {
    final int id;
    final TaskCompletionSource<Message> source = new TaskCompletionSource<>();

    IpcRequest(int id) {
        this.id = id;
    }

    void fail(RequestFailedException error) {
        // trySetException leaves an already completed task unchanged, so failing a request that
        // was answered or already failed has no effect.
        source.trySetException(error);
    }
}
