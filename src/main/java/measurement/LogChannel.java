/*
 * Writes messages at one fixed priority to the platform log under the tag FA, adding any values
 * after the message text.
 */
package measurement;

import android.util.Log;

/** One priority of the "FA" log; the values follow the message. */
public final class LogChannel {
    private final int priority;

    /**
     * The constructor is package-private, so only classes in this package, such as Logger, create
     * channels.
     */
    LogChannel(int priority) {
        this.priority = priority;
    }

    public void log(String message) {
        write(message);
    }

    public void logWith(Object value, String message) {
        write(message, value);
    }

    public void logWithTwo(Object first, String message, Object second) {
        write(message, first, second);
    }

    public void logWithThree(String message, Object first, Object second, Object third) {
        write(message, first, second, third);
    }

    /**
     * Example: write("Error", a, b) logs "Error a, b", because the first value follows a space and
     * each later one follows a comma and a space. With no values, the message is logged alone.
     */
    private void write(String message, Object... values) {
        StringBuilder text = new StringBuilder(message);
        String separator = " ";
        for (Object value : values) {
            text.append(separator).append(value);
            separator = ", ";
        }
        Log.println(priority, "FA", text.toString());
    }
}
