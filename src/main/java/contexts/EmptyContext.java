/*
 * A stateless singleton; the private constructor keeps INSTANCE as the only instance.
 */
package contexts;

/** The context of work that runs outside any particular context. */
public final class EmptyContext {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }
}
