/*
 * A Handler.Callback that handles no message itself, plus a check for whether the calling thread
 * is the main thread.
 */
package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Kind 18: the Handler callback of a message port; it leaves every message to the Handler. */
public final class Callbacks implements Handler.Callback {
    public Callbacks(int kind) {
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false makes the Handler fall through to its own handleMessage for every
        // message.
        return false;
    }

    /** Work is deferred from the main thread to the worker. */
    public static boolean shouldDefer() {
        // True only on the main thread. A thread without a Looper gets null here and so returns
        // false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
