/*
 * Runs one service call that passes the stored default parameters and app metadata to the service
 * held by the client. client.service must be non-null when run() is called, since the call goes
 * through it directly.
 */
package app.task;

import android.os.Bundle;

// Hands the default event parameters and the app's metadata to the service.
public class ServiceCall implements Runnable {
    public final ServiceClient client;
    public final AppMetadata metadata;
    public final Bundle params;

    // 0 is the only kind.
    public ServiceCall(ServiceClient client, AppMetadata metadata, Bundle params, int kind) {
        this.client = client;
        this.metadata = metadata;
        this.params = params;
    }

    @Override
    public void run() {
        client.service.setDefaultEventParameters(params, metadata);
    }
}
