/*
 * Keeps listeners in registration order and delivers each event to them one after another.
 */
package futures;

import events.Event;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerRegistry {
    /**
     * Copy-on-write: delivery walks a snapshot, so a listener added during delivery misses the
     * current event. Duplicate registrations are kept, and each one is called.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public boolean add(Listener listener) {
        return listeners.add(listener);
    }

    public void deliver(Event event) {
        for (Listener listener : listeners) {
            // A listener that throws stops delivery to the listeners after it.
            listener.onEvent(event);
        }
    }
}
