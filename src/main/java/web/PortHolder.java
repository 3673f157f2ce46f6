/*
 * Shares an atomic reference to the string callback that port messages are relayed to. The
 * reference itself must not be null, because the relay setup then fails before the port gets a
 * callback.
 */
package web;

import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicReference;

/** Holds the receiver of a port's messages. */
public final class PortHolder {
    public final AtomicReference<ValueCallback<String>> reference;

    public PortHolder(AtomicReference<ValueCallback<String>> reference) {
        this.reference = reference;
    }
}
