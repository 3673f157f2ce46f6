/*
 * Reports a task's failure through the current thread's uncaught-exception handler.
 */
package coroutines;

import contexts.EmptyContext;

public final class ExceptionHandling {
    private ExceptionHandling() {
    }

    /** Hands a task's failure to the current thread's uncaught-exception handler. */
    public static void handle(EmptyContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        // When no handler is set on the thread, Java returns the thread's ThreadGroup, which
        // passes the exception on to the default handler.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
