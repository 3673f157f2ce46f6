/*
 * Callback that receives each Event delivered through a ListenerRegistry.
 */
package futures;

import events.Event;

public interface Listener {
    void onEvent(Event event);
}
