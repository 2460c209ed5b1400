/*
 * Worker-side hub for consent, user properties, measurement enablement, TCF data and trigger
 * registration. Each change either runs at once when the caller is already on the host worker or
 * is posted there, and persistent state goes through the core's MeasurementPrefs. Triggers wait in
 * pendingTriggers and are registered one at a time: processTriggers() takes one, sets
 * registeringTrigger, and the result returns to the worker as a kind-13 DispatchTask.
 */
package app.task;

import android.net.Uri;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

public class EventManager extends ScionComponent {
    public TcfPrefsListener tcfListener;
    public ComponentRunnable tcfTask;
    public ComponentRunnable retryTask;
    public final preview.PreviewSettings previewSettings;
    public EventInterceptor eventInterceptor;
    public int retryDelay = 1;
    /**
     * While true, processTriggers() leaves the queue untouched.
     */
    public boolean registeringTrigger;
    public boolean backgroundRestricted;
    /**
     * Polled only on the worker by processTriggers().
     */
    public final ArrayDeque<TriggerUri> pendingTriggers = new ArrayDeque<>();
    public final session.SessionManager sessionManager;

    public EventManager(MeasurementCore core) {
        super(core);
        previewSettings = new preview.PreviewSettings(core);
        sessionManager = new session.SessionManager(core);
    }

    // A sync change is applied at once on the worker, any other is posted there.
    void apply(Runnable change, boolean sync) {
        if (sync) {
            // A sync call made off the worker throws IllegalStateException instead of running on
            // the wrong thread.
            checkOnWorkerThread();
            change.run();
        } else {
            // Posted changes run after tasks already queued, in posting order.
            core.zzl().post(change);
        }
    }

    public void setConsent(ConsentState consent, long time, boolean sync) {
        apply(() -> {
            // Stored in toString() form because MeasurementPrefs.getConsent() reads it back with
            // ConsentState.parse().
            getPrefs().getPrefs().edit().putString("consent_settings", consent.toString()).apply();
            zzj().verbose.logArgs(consent, "Setting consent, time", time);
        }, sync);
    }

    public void setInitialConsent(ConsentState consent) {
        zzj().verbose.logArg("Initial consent", consent);
    }

    public void setDmaConsent(DmaConsent consent, boolean sync) {
        // The kind-8 task carries the consent and runs directly or on the worker, as apply()
        // decides.
        apply(new DispatchTask(8, this, consent), sync);
    }

    // Of the user properties, this project keeps allow_personalized_ads.
    public void setUserProperty(String origin, String name, String value, boolean fromApp) {
        zzj().verbose.logThreeArgs("Setting user property, origin, name, value", origin, name, value);
        if ("allow_personalized_ads".equals(name)) {
            // parseBoolean stores false for any value but "true", in any case, including null.
            getPrefs().personalizedAds.set(Boolean.parseBoolean(value));
        }
    }

    // Stores the IAB TCF keys of the default prefs.
    public void refreshTcfData() {
        checkOnWorkerThread();
        StringBuilder tcf = new StringBuilder();
        // The TreeMap sorts keys, so the same prefs always give the same string, e.g.
        // "IABTCF_A=1;IABTCF_B=x;".
        for (Map.Entry<String, ?> entry : new TreeMap<>(getPrefs().getDefaultPrefs().getAll()).entrySet()) {
            if (entry.getKey().startsWith("IABTCF_")) {
                tcf.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
        }
        // Stored even when empty, so a removed TCF set also replaces old text.
        getPrefs().tcfData.set(tcf.toString());
        zzj().verbose.logArg("Tcf preferences read", tcf);
    }

    public void setAppInstanceId(String appInstanceId) {
        // Always posted, so the id is handled on the worker as kind 4 whatever thread calls this.
        core.zzl().post(new DispatchTask(4, appInstanceId, this));
    }

    public void onMeasurementEnabled() {
        zzj().debug.log("Measurement enabled");
    }

    public void setMeasurementEnabled(Boolean enabled, boolean store) {
        checkOnWorkerThread();
        zzj().debug.logArg("Setting measurementEnabled", enabled);
        if (store) {
            // With store false the flag is only logged; a null stored value removes the key.
            getPrefs().setMeasurementEnabled(enabled);
        }
        // isEnabled() reads the stored flag, so without store it reflects the earlier stored
        // value.
        if (((MeasurementCore) core).isEnabled()) {
            onMeasurementEnabled();
        }
    }

    public ArrayDeque<TriggerUri> getPendingTriggers() {
        return pendingTriggers;
    }

    // Registers the next pending trigger; its result comes back as kind 13 on the worker.
    public void processTriggers() {
        checkOnWorkerThread();
        // With a registration running nothing is polled, so at most one is in flight; an empty
        // queue gives null.
        TriggerUri trigger = registeringTrigger ? null : pendingTriggers.poll();
        if (trigger == null) {
            return;
        }
        // Until something resets this flag, later calls return at once.
        registeringTrigger = true;
        concurrent.TrustedFutureBase<Object> result = adservices.TriggerRegistration.registerTriggerAsync(Uri.parse(trigger.uri));
        // Posting through the worker runs the callback there; it carries the trigger so the result
        // matches its request.
        result.addListener(new DispatchTask(13, new callbacks.MeasurementCallback(this, trigger), result), core.zzl()::post);
    }

    public MeasurementPrefs getPrefs() {
        return ((MeasurementCore) core).preferences;
    }

    public MeasurementConfig getConfig() {
        return ((MeasurementCore) core).config;
    }

    public ServiceClient getServiceClient() {
        return ((MeasurementCore) core).getServiceClient();
    }

    public session.SessionManager getSessionManager() {
        return sessionManager;
    }
}
