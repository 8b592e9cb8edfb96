package net.velberio.plugins.TimeSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;

import net.velberio.sosta.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import timeserver.SntpServer;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private Context app;
    /**
     * Reads the same stored sync state that the plugin's own instances write, so starting a Bridge
     * changes what it answers.
     */
    private TimeSyncUtils clock;

    @Before
    public void pointNtpServerAtThisMachine() {
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putString(app.getContentResolver(), "ntp_server", "127.0.0.1");
        clock = new TimeSyncUtils(app);
    }

    /**
     * The server is open only for this one sync, so an app started afterwards finds none.
     */
    private void syncWithStandIn() throws Exception {
        try (SntpServer server = new SntpServer()) {
            clock.doSyncIfNeeded();
        }
    }

    @Test
    public void firstStartAfterBootArmsTheMarkerAndClearsTimeALaterStartKeepsIt() throws Exception {
        // Syncing first makes the zero checked below show that the start cleared the time, not
        // that it was never set.
        syncWithStandIn();
        long start = SystemClock.elapsedRealtime();
        // Starting the app schedules the marker alarm. Its trigger is checked against bounds ten
        // seconds after elapsed realtime, before and after the start, to allow for the time the
        // start took.
        new Bridge();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm marker = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, marker.getType());
        assertTrue(marker.getTriggerAtMs() >= start + 10000 && marker.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 10000);
        Intent intent = shadowOf(marker.operation).getSavedIntent();
        assertEquals(DummyAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // The intent carries a two-hour period in milliseconds and the same request code as its
        // PendingIntent.
        assertEquals(2 * 3600000L, intent.getLongExtra("period", 0));
        assertEquals(32776, intent.getIntExtra("requestCode", 0));
        assertEquals(32776, shadowOf(marker.operation).getRequestCode());
        assertEquals(0, clock.getRealSyncTime());

        // The first start's marker alarm, due ten seconds on, has not fired, and this second start
        // keeps the time the new sync stored.
        syncWithStandIn();
        new Bridge();
        assertNotEquals(0, clock.getRealSyncTime());
    }

    @Test
    public void gettimeAnswersTheServerTimeSinceTheStartSync() throws Exception {
        // The server stays open for the whole test so the start's own sync can reach it.
        try (SntpServer server = new SntpServer()) {
            Bridge bridge = new Bridge();
            JSONObject time = (JSONObject) bridge.call("TimeSync", "gettime").message;
            // gettime can answer before the start's sync finishes, so it is polled every 20 ms, up
            // to 200 times (about 4 s), until isOutOfSync turns false.
            for (int i = 0; i < 200 && time.getBoolean("isOutOfSync"); i++) {
                Thread.sleep(20);
                time = (JSONObject) bridge.call("TimeSync", "gettime").message;
            }
            assertEquals(false, time.getBoolean("isOutOfSync"));
            // currentTime is the server's time, here this machine's clock, so it stays within 5 s
            // of System.currentTimeMillis.
            assertTrue(Math.abs(time.getLong("currentTime") - System.currentTimeMillis()) < 5000);

            // idleFor advances Robolectric's SystemClock by a minute but not the wall clock.
            // currentTime grows by exactly 60000, so it is computed from elapsed time since the
            // sync.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Bridge.Result later = bridge.call("TimeSync", "gettime");
            assertEquals(1, later.status);
            assertEquals(time.getLong("currentTime") + 60000, ((JSONObject) later.message).getLong("currentTime"));

            // Once the stored sync is cleared, gettime answers currentTime 0 and isOutOfSync true.
            clock.clearTimeData();
            JSONObject none = (JSONObject) bridge.call("TimeSync", "gettime").message;
            assertEquals(0, none.getLong("currentTime"));
            assertEquals(true, none.getBoolean("isOutOfSync"));
        }
    }

    @Test
    public void doSyncIfNeededSyncsWithTheServerAndFailsWithoutOne() throws Exception {
        Bridge bridge = new Bridge();
        // No server is open, so the sync fails. The action DoSyncIfNeeded is named doSyncIfNeeded
        // in the error text.
        Bridge.Result failed = bridge.call("TimeSync", "DoSyncIfNeeded");
        assertEquals(9, failed.status);
        assertEquals("Method doSyncIfNeeded from TimeSync plugin resulted in an error", failed.message);

        try (SntpServer server = new SntpServer()) {
            assertEquals(1, bridge.call("TimeSync", "DoSyncIfNeeded").status);
        }
        // The stored sync time outlives the closed server and lies within 5 s of now.
        assertTrue(Math.abs(clock.getRealSyncTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void dummyAlarmReceiverArmsTheNextAlarmOnePeriodLater() throws Exception {
        new Bridge();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm the start scheduled and idling the main looper lets DummyAlarmReceiver
        // run and arm the next alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.getType());
        // Exact equality holds because SystemClock did not move between the receiver scheduling
        // the alarm and this read, so the alarm is one period after the firing.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 3600000L, next.getTriggerAtMs());
        assertEquals(32776, shadowOf(next.operation).getRequestCode());
    }
}
