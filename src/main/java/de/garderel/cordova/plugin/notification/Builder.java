/*
 * Turns a notification's option JSON into a Notification that carries a ready Android builder. The
 * options are copied into Options, the channel is registered on Android O and later, and the
 * title, text and ongoing state are set from that copy. The Notification it returns uses the
 * default receiver, TriggerReceiver, for its alarms.
 */
package de.garderel.cordova.plugin.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import net.velberio.plugins.PlatformUtils.PlatformUtils;

import org.json.JSONObject;

/**
 * Makes a Notification from its options.
 */
public class Builder {
    /**
     * Every notification goes to this one channel. Creating it again on each build is allowed,
     * because Android only updates the name of an existing channel.
     */
    private static final String CHANNEL_ID = "sosta";
    private final Context context;
    private final JSONObject options;

    public Builder(Context context, JSONObject options) {
        this.context = context;
        this.options = options;
    }

    public Notification build() {
        Options opts = new Options(context).parse(options);
        android.app.Notification.Builder builder;
        // Channels exist only from Android O on, and before that the builder takes no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is named after the app's app_name string resource, which is looked up by
            // name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    PlatformUtils.getStringResourceFromMainPackage(context, "app_name"),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        // A missing title or text does not throw, because optString falls back to its default.
        builder.setContentTitle(opts.getDict().optString("title"))
                .setContentText(opts.getDict().optString("text"))
                .setOngoing(opts.isOngoing())
                .setSmallIcon(android.R.drawable.ic_dialog_info);
        // A null receiver makes the notification use TriggerReceiver for its alarms.
        return new Notification(context, opts, builder, null);
    }
}
