/*
 * Stores each notification's options JSON as a string under its id in one private
 * SharedPreferences file, and rebuilds Notifications from it. Notification.schedule calls keep,
 * cancel calls forget, and TriggerReceiver calls get when an alarm fires. So what is kept decides
 * whether a notification that is due still gets posted.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the options of every scheduled notification by id, in the app's private preferences.
 */
public class Manager {
    private static final String PREFS = "LocalNotification";
    private final Context context;

    private Manager(Context context) {
        this.context = context;
    }

    public static Manager getInstance(Context context) {
        // Each call makes a new Manager, and they share state only through the preferences file.
        // The application context keeps a Manager from holding on to an activity.
        return new Manager(context.getApplicationContext());
    }

    public List<Notification> getAll() {
        List<Notification> all = new ArrayList<>();
        // The preferences map has no defined order, so callers must not rely on the order of this
        // list.
        for (Object options : prefs().getAll().values()) {
            try {
                all.add(new Builder(context, new JSONObject((String) options)).build());
            } catch (JSONException e) {
                // A stored value that no longer parses is treated as a broken state rather than
                // skipped.
                throw new IllegalStateException(e);
            }
        }
        return all;
    }

    JSONObject get(int id) throws JSONException {
        // Keys are the decimal id, so id 1001 is kept as "1001". A result of null means nothing is
        // kept for that id.
        String options = prefs().getString("" + id, null);
        return options == null ? null : new JSONObject(options);
    }

    void keep(Notification notification) {
        // apply writes in the background, and the same key replaces any older options of this id.
        prefs().edit().putString("" + notification.getId(), notification.getOptions().getDict().toString()).apply();
    }

    void forget(int id) {
        prefs().edit().remove("" + id).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
