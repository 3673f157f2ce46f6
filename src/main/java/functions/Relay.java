/*
 * A WebMessageCallback that forwards each port message's data string to whatever ValueCallback the
 * shared AtomicReference holds at that moment.
 */
package functions;

import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.concurrent.atomic.AtomicReference;

/** Kind 9: hands each message's data to the ValueCallback that the reference holds. */
public final class Relay extends WebMessagePort.WebMessageCallback {
    private final AtomicReference<ValueCallback<String>> reference;

    public Relay(AtomicReference<ValueCallback<String>> reference, int kind) {
        this.reference = reference;
    }

    @Override
    public void onMessage(WebMessagePort port, WebMessage message) {
        // The reference is read on every message, so its holder can swap or clear the callback at
        // any time. While it is null, messages are dropped.
        ValueCallback<String> callback = reference.get();
        if (callback != null) {
            // getData may be null and is passed on unchanged.
            callback.onReceiveValue(message.getData());
        }
    }
}
