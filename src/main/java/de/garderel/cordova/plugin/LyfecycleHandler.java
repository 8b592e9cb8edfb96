package de.garderel.cordova.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tracks the app's resumed activities, so code outside them can tell whether the app is in the
 * foreground.
 */
public class LyfecycleHandler implements Application.ActivityLifecycleCallbacks {
    // A set, so an activity counts once however many handlers are registered.
    private static final Set<Activity> resumed = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>()));

    /**
     * True while at least one activity is resumed and not yet paused, and false before the first
     * resume.
     */
    public static boolean isApplicationInForeground() {
        return !resumed.isEmpty();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The set compares by identity, so a second resume of the same activity adds nothing and
        // equals() overrides don't merge activities.
        resumed.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The activity leaves on pause, not on stop, so one that is paused but still visible
        // already counts as background.
        resumed.remove(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
