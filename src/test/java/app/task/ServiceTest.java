/*
 * Exercises the uploader side behind the bound service: its start-up cleanup of stale trigger
 * URIs, conditional properties set through the proxy, and in-order running of queued calls. It
 * also covers the core's service client sending the current screen and reconnecting after a
 * disconnect. Table counts go through rows, which queries on the uploader's worker.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    final Harness harness = new Harness(Harness.settings("google_app_id", "1:1:android:a"));

    long rows(String table) throws Exception {
        // The one-element array carries the count out of the lambda that runs on the worker.
        long[] count = new long[1];
        Harness.onWorker(harness.uploader.scheduler,
                () -> count[0] = DatabaseUtils.queryNumEntries(harness.uploader.database.getDatabase(), table));
        return count[0];
    }

    @Test
    public void uploaderStartsAndDropsStaleTriggers() throws Exception {
        harness.settle();
        assertTrue(harness.uploader.started);
        assertFalse(StartTest.logged("Not all upload components initialized"));
        // firstRunTime is set on the first start, and the restart below must keep it.
        long firstRun = harness.uploader.uploadState.firstRunTime.get();
        assertNotEquals(0L, firstRun);
        long now = System.currentTimeMillis();
        long ttl = (Long) Flags.TRIGGER_URI_TTL.get(null);
        Harness.onWorker(harness.uploader.scheduler, () -> {
            // The rows at now and just inside the TTL are kept. The one a minute past the TTL and
            // the one a minute beyond now plus the TTL are deleted, so rowsDeleted is 2 and 2 rows
            // remain.
            for (long time : new long[]{now, now - ttl + 60_000, now - ttl - 60_000, now + ttl + 60_000}) {
                harness.uploader.database.getDatabase().execSQL("insert into trigger_uris values ('app.task', 'https://t', 1, ?)",
                        new Object[]{time});
            }
        });
        // A second Uploader on the same app runs start-up cleanup; an empty task on its worker
        // waits for that.
        Uploader restarted = new Uploader(harness.app);
        Harness.onWorker(restarted.scheduler, () -> { });
        assertTrue(StartTest.logged("Deleted stale trigger uris. rowsDeleted: 2"));
        assertEquals(2, rows("trigger_uris"));
        assertEquals(firstRun, restarted.uploadState.firstRunTime.get());
        // A TTL of 0 keeps every row.
        Flags.TRIGGER_URI_TTL.value = 0L;
        try {
            Harness.onWorker(harness.uploader.scheduler, () -> harness.uploader.database.getDatabase().execSQL(
                    "insert into trigger_uris values ('app.task', 'https://t', 1, 0)"));
            Harness.onWorker(new Uploader(harness.app).scheduler, () -> { });
            assertEquals(3, rows("trigger_uris"));
        } finally {
            // Restored in finally because the flag's value is static and shared with other tests.
            Flags.TRIGGER_URI_TTL.value = ttl;
        }
    }

    void setProperty(String appId, Object value) throws Exception {
        ConditionalProperty property = new ConditionalProperty(appId, new AbstractMap.SimpleEntry<>("level", value));
        // Kind 2 runs on the uploader's worker against the proxy, with the property keyed by app
        // id.
        Harness.onWorker(harness.uploader.scheduler, new DispatchTask(2, harness.proxy, property));
    }

    @Test
    public void conditionalPropertyIsSetAndCleared() throws Exception {
        harness.start();
        setProperty("app.task", 3);
        assertEquals(1, rows("conditional_properties"));
        // A property for a different app id adds no row.
        setProperty("other.app", 4);
        assertEquals(1, rows("conditional_properties"));
        // A null value removes the app's row.
        setProperty("app.task", null);
        assertEquals(0, rows("conditional_properties"));
        // A null app id throws NullPointerException on the worker, which onWorker rethrows here.
        assertThrows(NullPointerException.class, () -> setProperty(null, 5));
    }

    @Test
    public void queuedCallsRunInOrder() throws Exception {
        harness.settle();
        List<Integer> order = new ArrayList<>();
        // Both posted calls run in posting order, and afterwards the uploader's pending list is
        // empty.
        harness.uploader.scheduler.post(new DispatchTask(harness.uploader, () -> order.add(1)));
        harness.uploader.scheduler.post(new DispatchTask(harness.uploader, () -> order.add(2)));
        harness.settle();
        assertEquals(List.of(1, 2), order);
        assertTrue(harness.uploader.pendingTasks.isEmpty());
    }

    @Test
    public void currentScreenReachesService() throws Exception {
        ServiceClient client = harness.start().serviceClient;
        // Kind 9 sends the screen to the service. After settling, the uploader holds it under the
        // app id and the client's idle timer is scheduled.
        Harness.onWorker(client.core.zzl(), new DispatchTask(9, client, new ScreenInfo(4L, "Home", "HomeActivity")));
        harness.settle();
        ScreenInfo screen = harness.uploader.screens.get("app.task");
        assertEquals(4L, screen.id);
        assertEquals("Home", screen.name);
        assertEquals("HomeActivity", screen.className);
        assertNotEquals(0L, client.idleTimer.scheduledAt);
        // A null screen sends a cleared entry with id 0 and no name.
        Harness.onWorker(client.core.zzl(), new DispatchTask(9, client, null));
        harness.settle();
        assertEquals(0L, harness.uploader.screens.get("app.task").id);
        assertNull(harness.uploader.screens.get("app.task").name);
        Harness.onWorker(client.core.zzl(), () -> {
            // With no service, kind 9 logs the failure instead of throwing.
            client.service = null;
            new DispatchTask(9, client, null).run();
        });
        assertTrue(StartTest.logged("Failed to send current screen to service"));
    }

    @Test
    public void disconnectReconnectsOnce() throws Exception {
        ServiceClient client = harness.start().serviceClient;
        MeasurementServiceConnection connection = client.connection;
        ComponentName name = new ComponentName(harness.app, "com.google.android.gms.measurement.AppMeasurementService");
        // Kind 10 reports a disconnect for this connection: the client drops its service and makes
        // a new connection.
        Harness.onWorker(client.core.zzl(), new DispatchTask(10, connection, name));
        assertNull(client.service);
        MeasurementServiceConnection reconnection = client.connection;
        assertNotSame(connection, reconnection);
        // A second disconnect from the old connection is ignored, so the reconnection stays.
        Harness.onWorker(client.core.zzl(), new DispatchTask(10, connection, name));
        assertSame(reconnection, client.connection);
        // Settling lets the new connection bind and restores the service.
        harness.settle();
        assertNotNull(client.service);
    }
}
