/*
 * Re-reads the manifest meta-data through PackageManager on every call, with no caching, and
 * answers flags from Flags. A missing package or absent meta-data yields Bundle.EMPTY, so lookups
 * then report not set.
 */
package app.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemProperties;

// The app's settings (the manifest's meta-data) and the feature flags.
public class MeasurementConfig {
    public final Context context;
    /**
     * Read once at construction; later changes to the system property go unseen.
     */
    public final String debugApp = SystemProperties.get("debug.firebase.analytics.app", "");
    public ConfigProvider configProvider;

    public MeasurementConfig(Context context) {
        this.context = context;
    }

    Bundle metaData() {
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return data == null ? Bundle.EMPTY : data;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public String getString(String key) {
        return metaData().getString(key);
    }

    public Boolean getBooleanSetting(String key) {
        Bundle data = metaData();
        // containsKey() tells absent from false; a non-boolean value makes getBoolean return
        // false.
        return data.containsKey(key) ? data.getBoolean(key) : null;
    }

    public ConsentStatus getConsentDefault(String key, boolean dma) {
        Boolean allowed = getBooleanSetting(key);
        // true maps to GRANTED, false to DENIED, absent to UNINITIALIZED, which ConsentState
        // drops.
        return allowed == null ? ConsentStatus.UNINITIALIZED : allowed ? ConsentStatus.GRANTED : ConsentStatus.DENIED;
    }

    public boolean isFeatureEnabled(String appId, Flag flag) {
        // Throws ClassCastException if the flag holds anything but a Boolean.
        return (Boolean) flag.get(appId);
    }

    public boolean isServiceCheckDisabled() {
        // Only an explicit true counts; false and absent both give false.
        return Boolean.TRUE.equals(getBooleanSetting("google_analytics_service_check_disabled"));
    }

    public boolean isDeferredCollectionSet() {
        // Any stored value, true or false, counts as set.
        return getBooleanSetting("google_analytics_deferred_collection") != null;
    }
}
