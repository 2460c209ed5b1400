/*
 * Hosts the measurement service's state. The constructor sets up the scheduler, logger and config
 * before posting its first task. UploaderProxy tasks fill the per-app maps, keyed by app id,
 * except screens, which are keyed by package name. Conditional properties live in the
 * conditional_properties table of the local database, one row per app id and name. start() sets
 * the flag that checkStarted requires.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The measurement service's side: creating it posts its start-up (kind 12) on its worker.
public class Uploader extends MeasurementHost {
    public List<Runnable> pendingTasks;
    public NetworkWatcher networkWatcher;
    public LocalDatabase database;
    public final MeasurementConfig config;
    public final ConfigProvider configProvider = new ConfigProvider();
    public UploadState uploadState;
    public SignalHandler signalHandler;
    public SessionHandler sessionHandler;
    public EventProcessor eventProcessor;
    public UploadScheduler uploadScheduler;
    public final int expectedComponents = 5;
    public int initializedComponents;
    public boolean initialized;
    public boolean started;
    // What each app has handed over, by app id.
    public final Map<String, AppMetadata> apps = new HashMap<>();
    /**
     * Default event parameters by app id. Each new handover replaces the previous Bundle.
     */
    public final Map<String, Bundle> defaultParams = new HashMap<>();
    /**
     * Generated instance ids by app id. Each is created once in UploaderProxy.getAppInstanceId and
     * reused after that.
     */
    public final Map<String, String> appInstanceIds = new HashMap<>();
    /**
     * The last reported screen for each package name.
     */
    public final Map<String, ScreenInfo> screens = new HashMap<>();

    public Uploader(Context context) {
        this.context = context;
        scheduler = new Scheduler("uploader");
        logger = new Logger();
        config = new MeasurementConfig(context);
        // The posted task runs later on the scheduler, so whatever it sets up may not be ready
        // when the constructor returns.
        scheduler.post(new DispatchTask(12, this, null));
    }

    public static void assertInitialized(LocalDatabase database) {
        MeasurementCore.assertStarted(database);
    }

    /**
     * Throws until start() has been called.
     */
    public void checkStarted() {
        if (!started) {
            throw new IllegalStateException("Uploader not started");
        }
    }

    public MeasurementConfig getConfig() {
        return config;
    }

    public void start() {
        started = true;
    }

    public AppMetadata getAppMetadata(String appId) {
        return apps.get(appId);
    }

    public void setConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("app_id", property.appId);
        values.put("name", property.property.getKey());
        // String.valueOf turns every value into text, so 42 is stored as "42" and null as "null".
        values.put("value", String.valueOf(property.property.getValue()));
        // CONFLICT_REPLACE makes a row that clashes with an existing one on a unique constraint
        // replace it instead of failing.
        database.getDatabase().insertWithOnConflict("conditional_properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearConditionalProperty(ConditionalProperty property, AppMetadata metadata) {
        // Deletes by app id and name, with the values bound to the placeholders. Finding no
        // matching row is not an error.
        database.getDatabase().delete("conditional_properties", "app_id = ? and name = ?",
                new String[]{property.appId, property.property.getKey()});
    }

    public void processPendingTasks() {
        while (!pendingTasks.isEmpty()) {
            // Always takes from the front, so tasks run in order, and tasks added while the loop
            // runs are also run before it returns.
            pendingTasks.remove(0).run();
        }
    }
}
