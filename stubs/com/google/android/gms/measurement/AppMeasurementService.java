// Stand-in for the measurement library's AppMeasurementService (outside code): the app-local
// measurement service, whose binder is an UploaderProxy over its Uploader.
package com.google.android.gms.measurement;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.task.Uploader;
import app.task.UploaderProxy;

public class AppMeasurementService extends Service {
    Uploader uploader;

    @Override
    public IBinder onBind(Intent intent) {
        if (uploader == null) {
            uploader = new Uploader(this);
        }
        return new UploaderProxy(uploader);
    }
}
