/*
 * Wraps a WebMessagePort so callers can register a message callback whose deliveries run on the
 * main looper, through a Handler built from the given callback.
 */
package web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessagePort;

/** One end of a WebView message channel. */
public final class MessagePort {
    private final WebMessagePort port;

    public MessagePort(WebMessagePort port) {
        this.port = port;
    }

    public void setCallbacks(WebMessagePort.WebMessageCallback onMessage, Handler.Callback handling) {
        port.setWebMessageCallback(onMessage, new Handler(Looper.getMainLooper(), handling));
    }
}
