/*
 * Binder interface whose descriptor MeasurementServiceConnection uses to find a same-process
 * implementation. Each call except setCurrentScreen takes AppMetadata naming the app; only
 * setCurrentScreen declares RemoteException.
 */
package app.task;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

// The calls the measurement service takes; UploaderProxy serves them.
public interface MeasurementService extends IInterface {
    String DESCRIPTOR = "app.task.MeasurementService";

    void setCurrentScreen(long id, String name, String className, String packageName) throws RemoteException;

    void setDefaultEventParameters(Bundle params, AppMetadata metadata);

    void setDmaConsent(AppMetadata metadata);

    String getAppInstanceId(AppMetadata metadata);

    List<TriggerUri> getTriggerUris(AppMetadata metadata);
}
