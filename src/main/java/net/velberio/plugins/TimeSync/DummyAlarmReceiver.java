/*
 * Keeps TimeSync's marker alarm going: whenever it fires, the receiver logs the period and request
 * code from its intent and schedules the same PendingIntent again one period later on the
 * elapsed-realtime clock.
 */
package net.velberio.plugins.TimeSync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class DummyAlarmReceiver extends BroadcastReceiver {
    private static final int minute = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arm this receiver for the next period
        long period = intent.getLongExtra("period", AlarmManager.INTERVAL_HOUR);
        int requestCode = intent.getIntExtra("requestCode", 0);
        Log.d("DummyAlarmReceiver", "DummyAlarmReceiver onReceive period:" + period + "  reqCode:" + requestCode);

        Intent i = new Intent(context, DummyAlarmReceiver.class);
        // PendingIntent matching ignores extras, so this finds the existing alarm by component and
        // request code, and the intent it finds keeps its period and requestCode extras for the
        // next firing.
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_NO_CREATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period, pi);
    }
}
