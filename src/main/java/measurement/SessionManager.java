/*
 * Keeps the stored session current: a restart sets a new session id when the last activity is
 * older than the timeout, and always records the current time as the latest activity.
 */
package measurement;

public final class SessionManager extends RuntimeComponent {
    public final SessionTimer timer = new SessionTimer();

    public SessionManager(MeasurementRuntime runtime) {
        super(runtime);
    }

    public final class SessionTimer {
        /** Starts a new session when the last one expired, and marks activity now. */
        public void restart() {
            MeasurementRuntime runtime = runtime();
            PersistedState state = runtime.state;
            long now = runtime.clock.currentTimeMillis();
            if (state.isSessionExpired(now)) {
                // The id is the start time in whole seconds; for example, 123456 ms gives 123.
                state.sessionId.set(now / 1000L);
            }
            // Written after the expiry check, because writing first would make the check always
            // see no gap.
            state.lastActivity.set(now);
        }
    }
}
