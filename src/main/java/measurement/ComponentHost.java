/*
 * Interface for what runs a scheduled task: a verify check and the Worker to post on.
 */
package measurement;

/** What a scheduled task runs under. */
public interface ComponentHost {
    void verify();

    Worker worker();
}
