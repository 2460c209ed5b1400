/*
 * Runnable that sends the app metadata, with the current DMA consent, to the client's service.
 * client.service must be set when it runs.
 */
package app.task;

// Hands the DMA consent, with the app's metadata, to the service.
public class ServiceTask implements Runnable {
    public final ServiceClient client;

    // 1 is the only kind.
    public ServiceTask(ServiceClient client, int kind) {
        this.client = client;
    }

    @Override
    public void run() {
        client.service.setDmaConsent(client.buildAppMetadata(false));
    }
}
