/*
 * Checked exception thrown when the app set storage cannot be written; it carries only a message.
 */
package appset;

public class AppSetException extends Exception {
    public AppSetException(String message) {
        super(message);
    }
}
