/*
 * Cordova plugin that serves a synchronised time to JavaScript through TimeSyncUtils. On
 * initialisation it checks for a marker alarm owned by DummyAlarmReceiver; if none exists, it arms
 * one and clears stored time data, then forces a synchronisation in either case. The gettime and
 * DoSyncIfNeeded actions run on Cordova's thread pool and answer through the callback with OK or a
 * fixed ERROR message.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSync extends CordovaPlugin {
    private static final String TAG = "TimeSync";
    /**
     * ELAPSED_REALTIME counts from boot and does not wake the device, so a due alarm is delivered
     * when the device next wakes.
     */
    private static final int TYPE_ALARM = AlarmManager.ELAPSED_REALTIME;
    private static final long minute = 60 * 1000;
    private static final long hour = 60 * minute;
    public static final String getTime = "gettime";
    public static final String syncIfNeeded = "DoSyncIfNeeded";
    private TimeSyncUtils mTimeSyncUtils;

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();

        mTimeSyncUtils = new TimeSyncUtils(getApplicationContext());

        // Runs before forceSynchronization, so after a reboot synchronisation starts from cleared
        // time data.
        if(isFirstRunAfterReboot()) {
            Log.v(TAG, "isFirstRunAfterReboot == true => clearTimeData() ");

            mTimeSyncUtils.clearTimeData();
        }
        mTimeSyncUtils.forceSynchronization();
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        // Matching is case-insensitive; any other action returns false, which Cordova reports as
        // an invalid action.
        if(getTime.equalsIgnoreCase(action)) {
            getTime(callbackContext);
            return true;
        } else if(syncIfNeeded.equalsIgnoreCase(action)) {
            doSyncIfNeeded(callbackContext);
            return true;
        }
        return false;
    }

    private void doSyncIfNeeded(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    mTimeSyncUtils.doSyncIfNeeded();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } catch(Exception e) {
                    // The exception itself is dropped; JavaScript only receives this fixed
                    // message.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            "Method doSyncIfNeeded from TimeSync plugin resulted in an error"));
                }
            }
        });
    }

    private void getTime(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    JSONObject result = new JSONObject();

                    long syncedTime = mTimeSyncUtils.getRealSyncTime();
                    result.put("currentTime", syncedTime);
                    // A synced time of 0 marks the clock as out of sync, e.g. 0 gives
                    // {currentTime: 0, isOutOfSync: true}.
                    result.put("isOutOfSync", syncedTime == 0);

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                } catch(Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                            "Method getTime from TimeSync plugin resulted in an error"));
                }
            }
        });
    }

    private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    private Context getContext() {
        return cordova.getActivity();
    }

    // A missing marker alarm means the device has rebooted since it was last set
    private boolean isFirstRunAfterReboot() {

        Intent i = new Intent(getContext(), DummyAlarmReceiver.class);
        // Request code 32776 is also stored as the requestCode extra, which DummyAlarmReceiver
        // uses to find and re-arm this same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(getContext(), 32776, i, PendingIntent.FLAG_NO_CREATE);
        if(pi == null) {
            // The first firing is 10 seconds from now; after that, the receiver reschedules it
            // every 2 hours.
            i.putExtra("period", 2 * DateUtils.HOUR_IN_MILLIS);
            i.putExtra("requestCode", 32776);
            pi = PendingIntent.getBroadcast(getContext(), 32776, i, 0);
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            am.set(TYPE_ALARM, SystemClock.elapsedRealtime() + 10 * DateUtils.SECOND_IN_MILLIS, pi);
            // Later initialisations in the same boot find this PendingIntent and return false.
            return true;
        } else {
            return false;
        }

    }

}
