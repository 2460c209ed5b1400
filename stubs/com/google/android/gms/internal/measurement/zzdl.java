// Stand-in for the measurement library's reply receiver (outside code): the caller hands one in.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

public interface zzdl {
    void zza(Bundle reply) throws RemoteException;
}
