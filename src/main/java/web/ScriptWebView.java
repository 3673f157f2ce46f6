/*
 * A WebView with JavaScript turned on at construction, so scripts given to it through
 * evaluateJavascript or javascript: URLs run.
 */
package web;

import android.content.Context;
import android.webkit.WebView;

/** A WebView that runs scripts for the app. */
public class ScriptWebView extends WebView {
    public ScriptWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
