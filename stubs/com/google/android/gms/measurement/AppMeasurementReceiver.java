// Stand-in for the measurement library's AppMeasurementReceiver (outside code): declared in the
// manifest so that the receiver check passes; it takes no broadcasts here.
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppMeasurementReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
