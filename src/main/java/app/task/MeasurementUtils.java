/*
 * Checks permissions, manifest components and SDK level, and compares app ids. Static helpers take
 * a Context and need no core; instance methods use the host's context and logger.
 */
package app.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzdl;

public class MeasurementUtils extends ScionComponent {
    public MeasurementUtils(MeasurementCore core) {
        super(core);
    }

    public boolean isDebugApp(String appId, String debugApp) {
        // A null appId never matches, even when debugApp is also null.
        return appId != null && appId.equals(debugApp);
    }

    // Android's ad services measurement API came with API level 33.
    public boolean isAdServicesAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public boolean hasPermission(String permission) {
        // Checks the grant for this app's own package.
        return zza().getPackageManager().checkPermission(permission, zza().getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReceiverEnabled(Context context) {
        try {
            // Reads the manifest's declared enabled attribute; a missing component gives false.
            return context.getPackageManager().getReceiverInfo(new ComponentName(context,
                    "com.google.android.gms.measurement.AppMeasurementReceiver"), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceEnabled(Context context) {
        try {
            // Same rule as isReceiverEnabled, applied to the service component.
            return context.getPackageManager().getServiceInfo(new ComponentName(context,
                    "com.google.android.gms.measurement.AppMeasurementService"), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Only a stored id that differs is a change.
    public static boolean appIdsChanged(String gmpAppId, String storedGmpAppId, String admobAppId, String storedAdmobAppId) {
        // Stored null with new "x" gives false; stored "a" with new "b" gives true; stored "a"
        // with new null gives true.
        return storedGmpAppId != null && !storedGmpAppId.equals(gmpAppId)
                || storedAdmobAppId != null && !storedAdmobAppId.equals(admobAppId);
    }

    public void replyLong(zzdl receiver, long value) {
        Bundle reply = new Bundle();
        // The long goes back under key "r".
        reply.putLong("r", value);
        try {
            receiver.zza(reply);
        } catch (RemoteException e) {
            zzj().error.logArg("Error returning long value to wrapper", e);
        }
    }
}
