/*
 * A ServiceCall built with the given metadata; it sends the stored DMA consent in the same way as
 * its parent.
 */
package measurement;

/** Kind 4: sends the stored DMA consent with the app's metadata. */
public final class ServiceTask extends ServiceCall {
    public ServiceTask(ServiceClient client, AppMetadata metadata, int kind) {
        super(client, metadata);
    }
}
