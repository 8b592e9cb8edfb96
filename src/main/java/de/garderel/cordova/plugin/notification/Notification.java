package de.garderel.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * A local notification: its options, and the Android builder that posts it.
 */
public class Notification {
    public final android.app.Notification.Builder builder;
    private final Context context;
    private final Options options;
    private final Class<?> receiver;

    /**
     * receiver is the BroadcastReceiver that posts it when its time comes; null means
     * TriggerReceiver.
     */
    public Notification(Context context, Options options, android.app.Notification.Builder builder, Class<?> receiver) {
        // The application context, because alarms and receivers outlive any activity.
        this.context = context.getApplicationContext();
        this.options = options;
        this.builder = builder;
        this.receiver = receiver != null ? receiver : TriggerReceiver.class;
    }

    public Options getOptions() {
        return options;
    }

    public int getId() {
        // A missing id gives 0, so all such notifications share key, request code and notification
        // id.
        return options.getDict().optInt("id", 0);
    }

    /**
     * Keeps the options in place of any older ones of this id, and posts the notification at its
     * "at" time; now when it has none or it has passed.
     */
    public void schedule() {
        // Kept before the alarm is set, so TriggerReceiver finds the options when it fires.
        Manager.getInstance(context).keep(this);
        // "at" is in epoch seconds: 1700000000 becomes 1700000000000 ms. A missing "at" gives 0,
        // which posts now.
        long at = options.getDict().optLong("at", 0) * 1000;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (at > System.currentTimeMillis()) {
            alarms.setExact(AlarmManager.RTC_WAKEUP, at, trigger());
        } else {
            // Cancels an alarm left from an earlier schedule of this id, so the notification isn't
            // posted a second time later.
            alarms.cancel(trigger());
            show();
        }
    }

    public void cancel() {
        Manager.getInstance(context).forget(getId());
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(trigger());
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getId());
    }

    /**
     * Posts what the kept options say now, so a rescheduled notification shows its new text.
     */
    void show() {
        Notification kept = new Builder(context, options.getDict()).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(getId(), kept.builder.build());
    }

    private PendingIntent trigger() {
        Intent intent = new Intent(context, receiver).putExtra(TriggerReceiver.EXTRA_ID, getId());
        // The id is the request code. FLAG_UPDATE_CURRENT replaces the extras of a matching
        // PendingIntent, so rescheduling an id replaces its alarm, and cancel matches the same
        // intent.
        return PendingIntent.getBroadcast(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
