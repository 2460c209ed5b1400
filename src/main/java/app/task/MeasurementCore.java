/*
 * Builds the in-app measurement host. The constructor creates the worker Scheduler, logger,
 * config, utils and prefs, starts EventManager and SessionTracker, then posts a kind-1
 * DispatchTask with the InitParams. The identity, local store, platform info and service client
 * fields are not set by the constructor, so their getters throw IllegalStateException until set.
 * Each component's initialize() adds to initializedComponentCount.
 */
package app.task;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

// Measurement in the app: creating it posts the start-up (kind 1) on its worker.
public class MeasurementCore extends MeasurementHost {
    public PlatformInfo platformInfo;
    public AppIdentity identity;
    public LocalStore localStore;
    public ServiceClient serviceClient;
    public final MeasurementUtils utils;
    public final MeasurementPrefs preferences;
    public String customAppId;
    public final MeasurementConfig config;
    // Two parts start here, seven in kind 1.
    public final int expectedComponentCount = 9;
    /**
     * Atomic because components can call initialize() from different threads.
     */
    public final AtomicInteger initializedComponentCount = new AtomicInteger();
    public boolean initialized;
    public final long startTime = System.currentTimeMillis();
    public final EventManager eventManager;
    public final SessionTracker sessionTracker;

    public MeasurementCore(Context context, InitParams params) {
        // Set first, since MeasurementPrefs' constructor reads context.
        this.context = context;
        scheduler = new Scheduler("measurement");
        logger = new Logger();
        config = new MeasurementConfig(context);
        utils = new MeasurementUtils(this);
        preferences = new MeasurementPrefs(this);
        eventManager = new EventManager(this);
        // initialize() marks it started and adds to the count; a second call throws.
        eventManager.initialize();
        sessionTracker = new SessionTracker(this);
        sessionTracker.initialize();
        // Posted last so the task sees every field assigned above.
        scheduler.post(new DispatchTask(1, this, params));
    }

    public AppIdentity getIdentity() {
        // Throws "Component not created" on null and "Not initialized" when not started.
        assertStarted(identity);
        return identity;
    }

    public MeasurementUtils getUtils() {
        // Needs the initialized flag, which the constructor never sets on utils.
        assertInitialized(utils);
        return utils;
    }

    public ServiceClient getServiceClient() {
        assertStarted(serviceClient);
        return serviceClient;
    }

    public boolean isUploadPossible() {
        // Both permissions are required before anything else is checked.
        if (!utils.hasPermission("android.permission.INTERNET")
                || !utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
            return false;
        }
        // && binds tighter: an instant app or a disabled service check is enough; otherwise
        // receiver and service must both be enabled.
        return common.AppWrappers.packageManager(context).isCallerInstantApp() || config.isServiceCheckDisabled()
                || MeasurementUtils.isReceiverEnabled(context) && MeasurementUtils.isServiceEnabled(context);
    }

    public boolean isEnabled() {
        Boolean enabled = preferences.getMeasurementEnabled();
        // Unset counts as enabled; only a stored false disables.
        return enabled == null || enabled;
    }

    public static void assertReady(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    public static void assertInitialized(ScionComponent component) {
        assertReady(component);
        // Stricter than started: this reads the initialized flag.
        if (!component.initialized) {
            throw new IllegalStateException("Component not initialized: " + component.getClass());
        }
    }

    public static void assertStarted(ScionComponent component) {
        assertReady(component);
        component.checkInitialized();
    }
}
