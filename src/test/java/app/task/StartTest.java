/*
 * Exercises core start-up through the Harness: a clean first start, refusing a second initialize,
 * manifest consent defaults, an app id change and a missing network permission. logged searches
 * the FA log tag for a substring and is shared by the other test classes.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.internal.measurement.zzox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static boolean logged(String text) {
        // Matches substrings, so a check passes on any message that contains the text.
        return ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void cleanStart() throws Exception {
        Harness harness = new Harness(Harness.settings("google_app_id", "1:123:android:abc"));
        MeasurementCore core = harness.start();
        MeasurementPrefs prefs = core.preferences;
        assertEquals(Boolean.TRUE, prefs.initCompleted.get());
        // A first start records its own startTime as the first-open time.
        assertEquals(core.startTime, prefs.firstOpenTime.get());
        assertEquals("1:123:android:abc", prefs.getPrefs().getString("gmp_app_id", null));
        assertTrue(logged("App measurement initialized, version: 102001"));
        assertFalse(logged("Not all components initialized"));
        // The service's app instance id reaches the prefs and, through kind 4, the identity.
        harness.await(() -> core.identity.appInstanceId != null);
        // The id matches the uploader's per-app map, so the core and the service agree.
        assertEquals(harness.uploader.appInstanceIds.get("app.task"), core.identity.appInstanceId);
        assertEquals(core.identity.appInstanceId, prefs.appInstanceId.get());
    }

    @Test
    public void secondStartThrows() throws Exception {
        MeasurementCore core = new Harness(Harness.settings()).start();
        // Kind 1 initializes; on a core that has already started it throws, and onWorker passes
        // the exception through.
        Exception e = assertThrows(IllegalStateException.class,
                () -> Harness.onWorker(core.scheduler, new DispatchTask(1, core, new InitParams(1L, null))));
        assertEquals("Can't initialize twice", e.getMessage());
    }

    @Test
    public void manifestConsentDefaultsInBothForms() throws Exception {
        try {
            for (boolean statusMap : new boolean[]{true, false}) {
                // One pass runs with zzox.enabled true and one with it false; both must store the
                // same defaults.
                zzox.enabled = statusMap;
                Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:a",
                        "google_analytics_default_allow_analytics_storage", "false", "google_analytics_default_allow_ad_user_data", "true"));
                MeasurementPrefs prefs = harness.start().preferences;
                // Manifest defaults are stored with source -10.
                assertEquals(-10, prefs.getConsent().source);
                assertFalse(prefs.getConsent().isAnalyticsStorageGranted());
                assertEquals("-10;{AD_USER_DATA=GRANTED}", prefs.getDmaConsent().serialized);
                // Clearing prefs makes the second pass start as a first run.
                prefs.getPrefs().edit().clear().commit();
            }
        } finally {
            // Restored in finally because zzox.enabled is static.
            zzox.enabled = true;
        }
    }

    @Test
    public void appIdChangeWipesPrefsButMeasurementEnabled() throws Exception {
        Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:a"));
        MeasurementCore first = harness.start();
        // Measurement is turned off through kind 7 before the app id changes, to show that this
        // flag survives the wipe.
        Harness.onWorker(first.scheduler, new DispatchTask(7, first.eventManager, false));
        first.preferences.featureRollouts.set("rollout");
        shadowOf(harness.app.getPackageManager()).getInternalMutablePackageInfo("app.task").applicationInfo.metaData =
                Harness.settings("google_app_id", "1:1:android:b");
        // Restarting with app id b stores the new id, clears other prefs such as featureRollouts,
        // keeps measurement disabled and still binds the service.
        MeasurementPrefs prefs = harness.start().preferences;
        assertTrue(logged("Rechecking which service to use due to a GMP App Id change"));
        assertEquals("1:1:android:b", prefs.getPrefs().getString("gmp_app_id", null));
        assertEquals(Boolean.FALSE, prefs.getMeasurementEnabled());
        assertNull(prefs.featureRollouts.get());
        assertNotNull(harness.core.serviceClient.service);
    }

    @Test
    public void missingPermissionStopsUpload() throws Exception {
        Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:a"));
        // Only ACCESS_NETWORK_STATE is requested, so INTERNET is the one missing.
        shadowOf(harness.app.getPackageManager()).getInternalMutablePackageInfo("app.task").requestedPermissions =
                new String[]{"android.permission.ACCESS_NETWORK_STATE"};
        MeasurementCore core = harness.start();
        assertTrue(logged("App is missing INTERNET permission"));
        assertFalse(logged("App is missing ACCESS_NETWORK_STATE permission"));
        assertTrue(logged("Uploading is not possible. App measurement disabled"));
        // With uploading impossible the app id is never stored, though init still completes.
        assertNull(core.preferences.getPrefs().getString("gmp_app_id", null));
        assertEquals(Boolean.TRUE, core.preferences.initCompleted.get());
    }
}
