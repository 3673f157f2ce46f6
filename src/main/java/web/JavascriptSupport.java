/*
 * A static, process-wide answer shared by every WebView the script task runs on, so tests reset it
 * between cases.
 */
package web;

/** Whether evaluateJavascript works here; null until probed. */
public final class JavascriptSupport {
    public static Boolean supported;

    private JavascriptSupport() {
    }
}
