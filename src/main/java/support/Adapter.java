/*
 * Wraps either a Messenger built from a binder, for sending IPC messages, or an owner and item
 * pair, for trigger callbacks and interceptors. The constructor used decides which methods work:
 * send needs the binder form, and finish needs an EventRecorder owner and a TriggerUri item.
 */
package support;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import measurement.EventRecorder;
import measurement.TriggerUri;

/**
 * Used in three roles: the messenger of an IPC connection (built from its binder), the callback of
 * a trigger registration (owner is the EventRecorder, item the TriggerUri), and an event interceptor.
 */
public final class Adapter {
    public final Object owner;
    public final Object item;
    private final Messenger messenger;

    public Adapter(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        // Only a Messenger binder passes. A plain Binder reports a null descriptor, so its message
        // reads "Invalid interface descriptor: null".
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        this.messenger = new Messenger(binder);
        this.owner = null;
        this.item = null;
    }

    public Adapter(Object owner, Object item) {
        this.owner = owner;
        this.item = item;
        this.messenger = null;
    }

    public void send(Message message) throws RemoteException {
        messenger.send(message);
    }

    /** A finished registration: its timestamp becomes the newest seen for its source. */
    public void finish() {
        TriggerUri trigger = (TriggerUri) item;
        ((EventRecorder) owner).runtime().state.triggerTimestamps().put(trigger.source, trigger.timestamp);
    }
}
