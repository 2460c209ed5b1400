/*
 * Implements MeasurementService as a Binder in the same process. Every call is wrapped in a
 * DispatchTask and posted to the uploader's zzl() queue, so the uploader's maps and database are
 * touched only from those tasks. One-way calls return at once. Calls with an answer go through
 * call(), which blocks the caller on a FutureTask until the posted task has run.
 */
package app.task;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// The service side of MeasurementService: each call runs in order on the uploader's worker.
public class UploaderProxy extends Binder implements MeasurementService {
    public final Uploader uploader;

    public UploaderProxy(Uploader uploader) {
        this.uploader = uploader;
        // attachInterface makes queryLocalInterface(DESCRIPTOR) return this object, so a caller in
        // the same process gets it directly.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    void post(Runnable call) {
        uploader.zzl().post(new DispatchTask(uploader, call));
    }

    // Waits for the answer, as a call through a binder would.
    <T> T call(Callable<T> call) {
        FutureTask<T> answer = new FutureTask<>(call);
        post(answer);
        try {
            // A failure inside the task arrives as ExecutionException and an interrupt while
            // waiting as InterruptedException; both are rethrown unchecked.
            return answer.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setCurrentScreen(long id, String name, String className, String packageName) {
        // A later screen for the same package replaces the earlier one.
        post(() -> uploader.screens.put(packageName, new ScreenInfo(id, name, className)));
    }

    @Override
    public void setDefaultEventParameters(Bundle params, AppMetadata metadata) {
        post(() -> {
            uploader.apps.put(metadata.appId, metadata);
            uploader.defaultParams.put(metadata.appId, params);
        });
    }

    @Override
    public void setDmaConsent(AppMetadata metadata) {
        post(() -> uploader.apps.put(metadata.appId, metadata));
    }

    @Override
    public String getAppInstanceId(AppMetadata metadata) {
        return call(() -> {
            uploader.apps.put(metadata.appId, metadata);
            // computeIfAbsent makes the id only once per app id, and later calls return the same
            // value. Removing the dashes turns the 36-character UUID text into 32 hex digits.
            return uploader.appInstanceIds.computeIfAbsent(metadata.appId, appId -> UUID.randomUUID().toString().replace("-", ""));
        });
    }

    @Override
    public List<TriggerUri> getTriggerUris(AppMetadata metadata) {
        return call(() -> uploader.database.getTriggerUris(metadata.appId));
    }
}
