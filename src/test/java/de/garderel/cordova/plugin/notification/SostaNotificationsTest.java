/*
 * Checks the scheduling path through Builder, Notification, Manager and TriggerReceiver against
 * Robolectric's alarm and notification shadows, and how Sosta moves and cancels those
 * notifications. Each test starts from three scheduled notifications. The first is a warning for
 * sosta 1001 due in 45 minutes, the second an ongoing one for 1001 whose time has already passed,
 * and the third an ongoing one for 2002 with no time. The latter two are posted at once, and only
 * the warning waits on an alarm.
 */
package de.garderel.cordova.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.sosta.TestData;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SostaNotificationsTest {
    /**
     * NOW is cut to whole seconds, so a time stored in epoch seconds and multiplied back by 1000
     * equals the value the test computed. For example, a NOW of 5123 ms becomes 5000.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000, MINUTE = 60000;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Both shadows come from the application that the code under test uses, so they see its alarms
     * and posted notifications.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The expiry warning of sosta 1001, its ongoing notification, and the ongoing one of sosta 2002. */
    @Before
    public void scheduleTheNotificationsOfTwoSoste() throws Exception {
        new Builder(app, new JSONObject().put("id", 1001).put("title", "Sosta").put("text", "Scade tra 15 minuti")
                .put("at", (NOW + 45 * MINUTE) / 1000)).build().schedule();
        new Builder(app, new JSONObject().put("id", 1).put("title", "Sosta in corso").put("text", "fino alle 11:00")
                .put("ongoing", true).put("at", (NOW - 30 * MINUTE) / 1000).put("data", "{\"rifVendita\":\"1001\"}")).build().schedule();
        new Builder(app, new JSONObject().put("id", 2).put("title", "Sosta in corso").put("text", "fino alle 12:00")
                .put("ongoing", true).put("data", "{\"rifVendita\":\"2002\"}")).build().schedule();
    }

    /**
     * Searches everything Manager keeps, so a result of null means cancel has forgotten that id.
     */
    private JSONObject kept(int id) {
        for (Notification notification : Manager.getInstance(app).getAll()) {
            if (notification.getId() == id) {
                return notification.getOptions().getDict();
            }
        }
        return null;
    }

    private String text(int id) {
        // Reads the text of the notification posted now, which is what show built from the kept
        // options.
        return posted.getNotification(id).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduledNotificationsAreKeptAndPostedAtTheirTime() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Notification notification : Manager.getInstance(app).getAll()) {
            ids.add(notification.getId());
        }
        // getAll has no fixed order, so the ids are sorted before they are compared.
        ids.sort(null);
        assertEquals(List.of(1, 2, 1001), ids);
        assertEquals("fino alle 11:00", text(1));
        assertEquals("fino alle 12:00", text(2));
        // The warning's time is still ahead, so it waits for its alarm instead of being posted.
        assertNull(posted.getNotification(1001));

        // This is the only pending alarm, because the other two notifications were posted at once
        // and their alarms cancelled.
        ShadowAlarmManager.ScheduledAlarm expiry = alarms.peekNextScheduledAlarm();
        assertEquals(NOW + 45 * MINUTE, expiry.getTriggerAtMs());
        alarms.fireAlarm(expiry);
        // Idling runs the broadcast that the alarm sends, so TriggerReceiver has posted the
        // warning before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scade tra 15 minuti", text(1001));
    }

    @Test
    public void updateNotificationsMovesTheWarningAndShowsTheNewEnd() throws Exception {
        TestData.resetDataBucket();
        // The data bucket is emptied and set up again on this application before a sosta is
        // stored.
        DataBucket.initializeInstance(app);
        // Sosta 1001 began 30 minutes ago and now ends 90 minutes from now.
        Sosta.saveToRepository(app, new JSONArray().put(TestData.sosta("1001", NOW - 30 * MINUTE, NOW + 90 * MINUTE)));
        Sosta sosta = Sosta.fromRepository(app, "1001");

        sosta.updateNotifications(app);
        // The warning moves to 15 minutes before the new end, 90 - 15 = 75 minutes from now, both
        // in what Manager keeps and in the alarm.
        assertEquals((NOW + 75 * MINUTE) / 1000, kept(1001).getLong("at"));
        assertEquals(NOW + 75 * MINUTE, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        JSONObject ongoing = kept(1);
        String end = DateTimeFormat.mediumDateTime().print(sosta.dataFine);
        // The ongoing notification's text becomes the new end formatted as a medium date-time, and
        // the notification is posted again with that text.
        assertEquals(end, ongoing.getString("text"));
        assertEquals(end, text(1));
        // Its "at" time stays at 30 minutes ago, so only its text and data change.
        assertEquals((NOW - 30 * MINUTE) / 1000, ongoing.getLong("at"));
        JSONObject data = new JSONObject(ongoing.getString("data"));
        assertEquals("1001", data.getString("rifVendita"));
        // The data string gains the end as an ISO date-time alongside rifVendita.
        assertEquals(ISODateTimeFormat.dateTime().print(sosta.dataFine), data.getString("endTime"));
        // The notification of sosta 2002 is left untouched.
        assertEquals("fino alle 12:00", kept(2).getString("text"));
    }

    @Test
    public void clearNotificationsForRifVenditaCancelsOnlyThatSostasNotifications() throws Exception {
        // Both notifications of sosta 1001 go: the warning, which has no data, and the ongoing
        // one, whose data names 1001.
        Sosta.clearNotificationsForRifVendita(app, "1001");
        assertNull(kept(1001));
        assertNull(kept(1));
        // Cancelling the warning also removes its pending alarm, which was the only one set.
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(posted.getNotification(1));
        // The notification of 2002 stays both posted and kept.
        assertEquals("fino alle 12:00", text(2));
        assertEquals("fino alle 12:00", kept(2).getString("text"));
    }
}
