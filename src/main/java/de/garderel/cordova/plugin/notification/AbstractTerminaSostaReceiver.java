/*
 * Turns the stop-sosta broadcast into a call of onTerminaSosta. The options JSON in the intent is
 * rebuilt into a Notification by Builder, which also registers the notification channel on Android
 * O and later. A subclass decides what ending the sosta does.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the stop-sosta action of a notification, whose options come in the extra
 * "NOTIFICATION_OPTIONS".
 */
public abstract class AbstractTerminaSostaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Options that are not valid JSON end in the log below, and onTerminaSosta is then not
            // called.
            JSONObject options = new JSONObject(intent.getExtras().getString("NOTIFICATION_OPTIONS"));
            onTerminaSosta(context, new Builder(context, options).build());
        } catch (JSONException e) {
            Log.e("TerminaSostaReceiver", "Unreadable notification options", e);
        }
    }

    /**
     * The notification is built fresh from the broadcast's options, so changing its Options leaves
     * what Manager keeps untouched.
     */
    public abstract void onTerminaSosta(Context context, Notification notification);
}
