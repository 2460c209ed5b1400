/*
 * Fills the GMP and AdMob ids from manifest meta-data when its host calls onInitialize(), and
 * reads the app id from the host's context package name.
 */
package app.task;

// The app's ids: its package, and the GMP and AdMob app ids from its settings.
public class AppIdentity extends ScionComponent {
    public String gmpAppId;
    public String admobAppId;
    public String appInstanceId;

    public AppIdentity(MeasurementCore core, long dynamiteVersion) {
        super(core);
    }

    @Override
    public void onInitialize() {
        MeasurementConfig config = ((MeasurementCore) core).config;
        gmpAppId = config.getString("google_app_id");
        admobAppId = config.getString("com.google.android.gms.ads.APPLICATION_ID");
    }

    public String getAppId() {
        return zza().getPackageName();
    }

    public String getGmpAppId() {
        // checkInitialized() tests only the started flag, so gmpAppId can still be null if
        // onInitialize() has not yet run.
        checkInitialized();
        return gmpAppId;
    }

    public void onAppInstanceIdChanged() {
        // Logs the field as it stands, including null when nothing has assigned it.
        zzj().info.logArg("App instance id changed", appInstanceId);
    }
}
