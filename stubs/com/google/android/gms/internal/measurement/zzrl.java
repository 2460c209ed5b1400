// Stand-in for a feature switch of the measurement library (outside code): on unless set.
package com.google.android.gms.internal.measurement;

public final class zzrl {
    public static volatile boolean enabled = true;

    public static boolean zza() {
        return enabled;
    }
}
