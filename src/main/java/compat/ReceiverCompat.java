/*
 * Registers a broadcast receiver, with or without flags depending on the platform level.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class ReceiverCompat {
    // The flags exist from API level 33 on.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            // Below API 33 the flags are dropped and the two-argument call is used.
            context.registerReceiver(receiver, filter);
        }
    }
}
