/*
 * An immutable app set id with its scope, the value an app set lookup completes its task with.
 */
package results;

public final class AppSetResult {
    public final String id;
    public final int scope;

    public AppSetResult(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }
}
