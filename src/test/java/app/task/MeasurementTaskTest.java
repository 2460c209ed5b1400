/*
 * Exercises the core's DispatchTask kinds, each test starting a fresh core and mostly running
 * tasks on the core's worker through onWorker. Covers the TCF refresh schedule, trigger URI
 * registration with its failure handling and backoff, app instance id changes, the single event
 * interceptor, the session id lookup, the measurement-enabled flag and DMA consent precedence.
 */
package app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.internal.measurement.zzdl;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import callbacks.MeasurementCallback;
import concurrent.TrustedFutureBase;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTaskTest {
    final Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:a"));

    @Test
    public void tcfChangeRunsScheduledRefreshOnce() throws Exception {
        MeasurementCore core = harness.start();
        // Writing the IABTCF key is what schedules the refresh; a nonzero scheduledAt shows it is
        // pending.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit().putString("IABTCF_TCString", "CP1").commit();
        assertNotEquals(0L, core.eventManager.tcfTask.scheduledAt);
        // Advancing the main looper's clock 500 ms lets the refresh fire, and settle drains the
        // work it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        harness.settle();
        // The key written is stored as key=value followed by a semicolon.
        assertEquals("IABTCF_TCString=CP1;", core.preferences.tcfData.get());
        // Firing resets scheduledAt to 0.
        assertEquals(0L, core.eventManager.tcfTask.scheduledAt);
        // A schedule cleared before it fires runs nothing.
        core.eventManager.tcfTask.schedule(100);
        core.eventManager.tcfTask.scheduledAt = 0L;
        // Set after the schedule was cleared; a refresh that did run would overwrite it.
        core.preferences.tcfData.set("kept");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        harness.settle();
        assertEquals("kept", core.preferences.tcfData.get());
    }

    @Test
    public void availableTriggersAreRegistered() throws Exception {
        MeasurementCore core = harness.start();
        // Inserts the row straight into the uploader's trigger_uris table on its worker, timed 5
        // ms in the past, with 3 as its third field.
        Harness.onWorker(harness.uploader.scheduler, () -> harness.uploader.database.getDatabase().execSQL(
                "insert into trigger_uris values ('app.task', 'https://ads.test/t', 3, ?)", new Object[]{System.currentTimeMillis() - 5}));
        // The broadcast reaches the kind-4 CoreReceiver, which fetches on a new thread. That is
        // why the test awaits the recorded timestamp instead of settling once.
        harness.app.sendBroadcast(new Intent("com.google.android.gms.measurement.TRIGGERS_AVAILABLE"));
        harness.await(() -> core.preferences.getTriggerTimestamps().get(3) != null);
        harness.settle();
        assertTrue(StartTest.logged("Successfully registered trigger URI: https://ads.test/t"));
        // registeringTrigger is back to false once the registration is done.
        assertFalse(core.eventManager.registeringTrigger);
    }

    // Fails a registration of trigger on the worker, as kind 13 does.
    static void fail(EventManager manager, TriggerUri trigger, Throwable failure) throws Exception {
        // Each call resets the flag and empties the queue, so every failure starts from a
        // registration in progress, whatever came before.
        Harness.onWorker(((MeasurementCore) manager.core).scheduler, () -> {
            manager.registeringTrigger = true;
            manager.pendingTriggers.clear();
            TrustedFutureBase<Object> result = new TrustedFutureBase<>();
            result.setException(failure);
            new DispatchTask(13, new MeasurementCallback(manager, trigger), result).run();
        });
    }

    @Test
    public void failureCategories() throws Exception {
        EventManager manager = harness.start().eventManager;
        TriggerUri trigger = new TriggerUri("https://ads.test/t", 5L, 7);
        // A background-use restriction requeues the trigger and marks the manager restricted,
        // without scheduling a retry.
        fail(manager, trigger, new IllegalStateException("Background use is restricted"));
        assertEquals(trigger, manager.pendingTriggers.peek());
        assertTrue(manager.backgroundRestricted);
        assertNull(manager.retryTask);
        // A SecurityException drops the trigger and records its time 5 under key 7.
        fail(manager, trigger, new SecurityException("Caller not allowed"));
        assertTrue(manager.pendingTriggers.isEmpty());
        assertEquals(Long.valueOf(5L), manager.getPrefs().getTriggerTimestamps().get(7));
        // Any other failure requeues the trigger and schedules a retry.
        fail(manager, trigger, new RuntimeException("Unknown"));
        assertEquals(trigger, manager.pendingTriggers.peek());
        assertNotEquals(0L, manager.retryTask.scheduledAt);
        // Every failure path ends with registeringTrigger cleared.
        assertFalse(manager.registeringTrigger);
    }

    @Test
    public void backoffDoublesUpTo32Seconds() throws Exception {
        EventManager manager = harness.start().eventManager;
        int[] delays = new int[7];
        for (int i = 0; i < delays.length; i++) {
            fail(manager, new TriggerUri("https://ads.test/t", 5L, 7), new RuntimeException("Unknown"));
            delays[i] = manager.retryDelay;
        }
        // Seven unknown failures leave retryDelay at 2, 4, 8, 16, 32 and 64, and then 1 after the
        // seventh.
        assertArrayEquals(new int[]{2, 4, 8, 16, 32, 64, 1}, delays);
    }

    @Test
    public void triggersRegisteredAtTheirTimeOrLaterAreSkipped() throws Exception {
        EventManager manager = harness.start().eventManager;
        TriggerUri newer = new TriggerUri("https://ads.test/b", 101L, 1);
        TriggerUri otherSource = new TriggerUri("https://ads.test/c", 5L, 2);
        Harness.onWorker(manager.core.zzl(), () -> {
            // Dequeuing trigger a records its time 100 under key 1, the mark the listed triggers
            // are compared with.
            new MeasurementCallback(manager, new TriggerUri("https://ads.test/a", 100L, 1)).dequeueTrigger();
            manager.registeringTrigger = true;
            // Kind 3 queues the fetched list but drops any trigger whose time is at or below the
            // mark for its key. Here a at 100 equals key 1's mark and is dropped, b at 101 is
            // kept, and c under key 2 has no mark and is kept.
            new DispatchTask(3, List.of(new TriggerUri("https://ads.test/a", 100L, 1), newer, otherSource), manager).run();
        });
        assertEquals(List.of(newer, otherSource), new ArrayList<>(manager.pendingTriggers));
    }

    @Test
    public void appInstanceIdChangeIsNotedOnlyFromAnId() throws Exception {
        MeasurementCore core = harness.start();
        Harness.onWorker(core.scheduler, () -> {
            // With the id null, the first call sets it silently and the repeat matches it, so
            // neither logs a change.
            core.identity.appInstanceId = null;
            new DispatchTask(4, "first", core.eventManager).run();
            new DispatchTask(4, "first", core.eventManager).run();
        });
        assertFalse(StartTest.logged("App instance id changed"));
        // Only a move from an existing id to a different one logs, here from first to second.
        Harness.onWorker(core.scheduler, new DispatchTask(4, "second", core.eventManager));
        assertEquals("second", core.identity.appInstanceId);
        assertTrue(StartTest.logged("App instance id changed: second"));
    }

    @Test
    public void onlyOneEventInterceptor() throws Exception {
        MeasurementCore core = harness.start();
        AppMeasurementDynamiteService service = new AppMeasurementDynamiteService();
        service.a = core;
        MeasurementCallback first = new MeasurementCallback(core.eventManager, null);
        MeasurementCallback second = new MeasurementCallback(core.eventManager, null);
        Harness.onWorker(core.scheduler, new DispatchTask(5, service, first));
        // Setting the same interceptor again is accepted; a different one throws while the slot is
        // taken.
        Harness.onWorker(core.scheduler, new DispatchTask(5, service, first));
        Exception e = assertThrows(IllegalStateException.class, () -> Harness.onWorker(core.scheduler, new DispatchTask(5, service, second)));
        assertEquals("EventInterceptor already set.", e.getMessage());
        // Null empties the slot, after which a different interceptor is accepted.
        Harness.onWorker(core.scheduler, new DispatchTask(5, service, null));
        Harness.onWorker(core.scheduler, new DispatchTask(5, service, second));
        assertEquals(second, core.eventManager.eventInterceptor);
    }

    @Test
    public void sessionIdOrNull() throws Exception {
        MeasurementCore core = harness.start();
        AtomicReference<Bundle> reply = new AtomicReference<>();
        zzdl receiver = reply::set;
        Harness.onWorker(core.scheduler, new DispatchTask(6, core.eventManager, receiver));
        // A live session replies with a Bundle whose "r" is the stored session id.
        assertEquals(core.preferences.sessionId.get(), reply.get().getLong("r"));
        // An expiry in the past makes the reply a null Bundle.
        core.preferences.sessionExpiry.set(System.currentTimeMillis() - 1);
        Harness.onWorker(core.scheduler, new DispatchTask(6, core.eventManager, receiver));
        assertNull(reply.get());
        Harness.onWorker(core.scheduler, () -> {
            core.sessionTracker.sessionTimer.start();
            // Even with the session timer restarted, once this ConsentState is applied the reply
            // stays null.
            core.eventManager.setConsent(new ConsentState(null, false, 0), 0L, true);
            new DispatchTask(6, core.eventManager, receiver).run();
        });
        assertNull(reply.get());
    }

    @Test
    public void measurementEnabledIsStored() throws Exception {
        MeasurementCore core = harness.start();
        // Kind 7 stores the flag that isEnabled reads; false and then true shows both directions
        // take effect.
        Harness.onWorker(core.scheduler, new DispatchTask(7, core.eventManager, false));
        assertFalse(core.isEnabled());
        Harness.onWorker(core.scheduler, new DispatchTask(7, core.eventManager, true));
        assertTrue(core.isEnabled());
    }

    @Test
    public void dmaConsentByPrecedence() throws Exception {
        MeasurementCore core = harness.start();
        Harness.onWorker(core.scheduler, new DispatchTask(8, core.eventManager, new DmaConsent(30, null, true, null)));
        // With source 30 stored, a proposal from source 40 is logged as lower precedence and
        // ignored, so 30's granted ad user data stays.
        Harness.onWorker(core.scheduler, new DispatchTask(8, core.eventManager, new DmaConsent(40, null, false, null)));
        harness.settle();
        assertEquals("30;{AD_USER_DATA=GRANTED}", core.preferences.getDmaConsent().serialized);
        assertTrue(StartTest.logged("Lower precedence consent source ignored, proposed source: 40"));
        // After settling, the uploader holds the same serialized consent for the app.
        assertEquals("30;{AD_USER_DATA=GRANTED}", harness.uploader.apps.get("app.task").dmaConsent);
    }
}
