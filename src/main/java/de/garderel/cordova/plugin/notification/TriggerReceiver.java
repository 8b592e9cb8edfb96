/*
 * Runs when a notification's alarm fires. It loads the options Manager keeps for the id in the
 * intent and posts them. So a notification cancelled after its alarm was set shows nothing, and
 * one changed since then shows its latest text.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a scheduled notification when its alarm fires, unless it was cancelled meanwhile.
 */
public class TriggerReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The id arrives as EXTRA_ID, and when the extra is absent, id 0 is looked up.
            JSONObject options = Manager.getInstance(context).get(intent.getIntExtra(EXTRA_ID, 0));
            if (options != null) {
                new Builder(context, options).build().show();
            }
        } catch (JSONException e) {
            Log.e("TriggerReceiver", "Unreadable notification options", e);
        }
    }
}
