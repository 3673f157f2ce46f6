/*
 * A runnable that reads the stored DMA consent when it runs, not when it is created, and sends it
 * to the service with its metadata. The public constructor always passes null metadata.
 */
package measurement;

/** Kind 1: sends the stored DMA consent to the service. */
public class ServiceCall implements Runnable {
    final ServiceClient client;
    final AppMetadata metadata;

    public ServiceCall(ServiceClient client, int kind) {
        this(client, (AppMetadata) null);
    }

    ServiceCall(ServiceClient client, AppMetadata metadata) {
        this.client = client;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        // Read on the worker at run time, so the latest stored value is sent.
        String dmaState = client.runtime().state.dmaSettings.value();
        client.send(service -> service.sendDmaState(dmaState, metadata));
    }
}
