// Stand-in for the measurement library's dynamite entry point (outside code): it holds the core.
package com.google.android.gms.measurement.internal;

import app.task.MeasurementCore;

public class AppMeasurementDynamiteService {
    public MeasurementCore a;
}
