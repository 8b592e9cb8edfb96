package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Keeps a time server's clock: one SNTP request gives the server time, which is stored with the
 * elapsed realtime of its answer, so the synced time goes on with the elapsed time since then.
 */
public class TimeSyncUtils {
    private static final String TAG = "TimeSyncUtils";
    private static final String PREFS = "TimeSync";
    private static final String KEY_SERVER_TIME = "serverTime";
    private static final String KEY_ELAPSED = "elapsedRealtime";
    private static final String DEFAULT_SERVER = "time.android.com";
    private static final int TIMEOUT_MS = 3000;

    private final Context mContext;

    public TimeSyncUtils(Context context) {
        mContext = context;
    }

    /**
     * The server's time now, in epoch milliseconds; 0 when no sync is stored.
     */
    public long getRealSyncTime() {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(KEY_SERVER_TIME)) {
            return 0;
        }
        // elapsedRealtime counts from boot, including sleep, and ignores changes to the device
        // clock. Server 1,000,000 stored at elapsed 5,000 reads 1,060,000 at elapsed 65,000.
        return prefs.getLong(KEY_SERVER_TIME, 0) + SystemClock.elapsedRealtime() - prefs.getLong(KEY_ELAPSED, 0);
    }

    public void clearTimeData() {
        // Synchronous, so getRealSyncTime returns 0 right after, and doSyncIfNeeded syncs again.
        prefs().edit().clear().commit();
    }

    /**
     * Syncs on a thread of its own, as the caller is the UI thread.
     */
    public void forceSynchronization() {
        // Failures are only logged, and the stored sync stays as it was.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync();
                } catch (IOException e) {
                    Log.e(TAG, "Time synchronization failed", e);
                }
            }
        }).start();
    }

    /**
     * Syncs on the calling thread when no sync is stored.
     */
    public void doSyncIfNeeded() throws IOException {
        // Only the first sync happens here. Later calls keep the stored one until it is cleared.
        if (!prefs().contains(KEY_SERVER_TIME)) {
            sync();
        }
    }

    private void sync() throws IOException {
        // The device's configured NTP server, if any.
        String server = Settings.Global.getString(mContext.getContentResolver(), "ntp_server");
        NTPUDPClient client = new NTPUDPClient();
        // Each receive waits at most 3 s before a SocketTimeoutException.
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(server != null ? server : DEFAULT_SERVER));
            // Read right after the answer, so the stored pair refers to one moment. The server's
            // transmit timestamp is stored as it came.
            long elapsed = SystemClock.elapsedRealtime();
            long serverTime = info.getMessage().getTransmitTimeStamp().getTime();
            prefs().edit().putLong(KEY_SERVER_TIME, serverTime).putLong(KEY_ELAPSED, elapsed).commit();
        } finally {
            // Closes the socket even when the lookup or the request throws.
            client.close();
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
