// Stand-in for the measurement library's initialization parameters (outside code).
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public class zzdt {
    // The origin, and the consent settings.
    public String zze;
    public Bundle zzg;
}
