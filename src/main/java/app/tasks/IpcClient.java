/*
 * Holds the Context that an IpcConnection unbinds through and the scheduled executor its
 * connection and timeout tasks run on. Every connection built with this client shares both.
 */
package app.tasks;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

/** What an {@link IpcConnection} binds with and runs its tasks on. */
final class IpcClient {
    final Context context;
    final ScheduledExecutorService executor;

    IpcClient(Context context, ScheduledExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }
}
