/*
 * Persists measurement state in a private SharedPreferences file. Typed wrappers cover single
 * keys; consent, DMA consent and the measurement flag are handled directly. Consent text is parsed
 * on every read, so getConsent() and canSetConsent() see the latest stored value. Trigger
 * timestamps live under keys of trigger_source_ and a source number.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// What measurement keeps between starts.
public class MeasurementPrefs extends ScionComponent {
    public final SharedPreferences sharedPrefs;
    public final LongPref firstOpenTime;
    public final LongPref sessionId;
    public final LongPref sessionExpiry;
    public final StringPref appInstanceId;
    public final StringPref featureRollouts;
    public final StringPref previewKey;
    public final StringPref tcfData;
    public final BooleanPref personalizedAds;
    public final BooleanPref initCompleted;
    // Held for this process only.
    public final AtomicReference<Bundle> defaultEventParams = new AtomicReference<>();

    public MeasurementPrefs(MeasurementCore core) {
        super(core);
        // Reads core.context, so the host must set its context before building this.
        sharedPrefs = core.context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
        firstOpenTime = new LongPref(sharedPrefs, "first_open_time");
        sessionId = new LongPref(sharedPrefs, "session_id");
        sessionExpiry = new LongPref(sharedPrefs, "session_expiry");
        appInstanceId = new StringPref(sharedPrefs, "app_instance_id");
        featureRollouts = new StringPref(sharedPrefs, "feature_rollouts");
        previewKey = new StringPref(sharedPrefs, "preview_key");
        tcfData = new StringPref(sharedPrefs, "stored_tcf_param");
        personalizedAds = new BooleanPref(sharedPrefs, "allow_personalized_ads");
        initCompleted = new BooleanPref(sharedPrefs, "init_completed");
    }

    public SharedPreferences getPrefs() {
        return sharedPrefs;
    }

    public SharedPreferences getDefaultPrefs() {
        // The app's default preferences, separate from sharedPrefs; refreshTcfData() reads the
        // IABTCF_ keys here.
        return PreferenceManager.getDefaultSharedPreferences(zza());
    }

    public ConsentState getConsent() {
        // A missing key gives parse(null): empty settings with source NONE, 100.
        return ConsentState.parse(sharedPrefs.getString("consent_settings", null));
    }

    public boolean canSetConsent(int source) {
        // With nothing stored any source up to 100 may set; with stored source 20, source 30 is
        // refused.
        return ConsentState.isHigherPrecedence(source, getConsent().source);
    }

    public DmaConsent getDmaConsent() {
        // Stored DMA text must be in ConsentState toString() form; the rebuilt object keeps the
        // stored source.
        ConsentState stored = ConsentState.parse(sharedPrefs.getString("dma_consent_settings", null));
        return new DmaConsent(stored.settings, stored.source, null, null);
    }

    public Boolean getMeasurementEnabled() {
        // contains() runs first, so the true default never applies; null means unset.
        return sharedPrefs.contains("measurement_enabled") ? sharedPrefs.getBoolean("measurement_enabled", true) : null;
    }

    public void setMeasurementEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Removing the key restores the unset state, which isEnabled() treats as enabled.
        if (enabled == null) {
            editor.remove("measurement_enabled");
        } else {
            editor.putBoolean("measurement_enabled", enabled);
        }
        editor.apply();
    }

    public void setDeferredCollection(boolean deferred) {
        // Stored here but never read back in this class.
        sharedPrefs.edit().putBoolean("deferred_analytics_collection", deferred).apply();
    }

    // The newest registered trigger timestamp of each source.
    public SparseArray<Long> getTriggerTimestamps() {
        SparseArray<Long> timestamps = new SparseArray<>();
        for (Map.Entry<String, ?> entry : sharedPrefs.getAll().entrySet()) {
            if (entry.getKey().startsWith("trigger_source_")) {
                // substring(15) strips the 15-character prefix, so "trigger_source_2" gives 2. A
                // non-numeric suffix or non-long value throws.
                timestamps.put(Integer.parseInt(entry.getKey().substring(15)), (Long) entry.getValue());
            }
        }
        return timestamps;
    }

    public boolean isSessionExpired(long now) {
        // Unset expiry reads 0, so any non-negative time is expired; reaching expiry exactly
        // counts too.
        return now >= sessionExpiry.get();
    }
}
