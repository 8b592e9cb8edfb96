/*
 * Starts the app under Robolectric with a local SNTP server open and ntp_server set to 127.0.0.1.
 * It then prints whether MainActivity resumed, each plugin entry Cordova registered, and the time
 * of the first sync. It asserts nothing and is run to show the start output.
 */
package net.velberio.sosta;

import android.provider.Settings;

import net.velberio.plugins.TimeSync.TimeSyncUtils;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timeserver.SntpServer;

/**
 * The README's start command: runs the app's MainActivity under Robolectric, its Android host
 * here, with the stand-in time server up, and prints what Cordova loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (SntpServer timeServer = new SntpServer()) {
            // Set before the Bridge starts, so the start's sync reaches the server opened above.
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), "ntp_server", "127.0.0.1");
            Bridge app = new Bridge();
            System.out.println("MainActivity resumed: " + app.activity.isResumed());
            for (PluginEntry plugin : app.appView.getPluginManager().getPluginEntries()) {
                System.out.println("plugin " + plugin.service + " = " + plugin.pluginClass + (plugin.onload ? " (onload)" : ""));
            }
            TimeSyncUtils clock = new TimeSyncUtils(app.activity);
            // Waits up to 100 × 50 ms, 5 s, for the start's sync. If none arrives, the line below
            // prints the Date of 0 ms.
            for (int i = 0; i < 100 && clock.getRealSyncTime() == 0; i++) {
                Thread.sleep(50);
            }
            System.out.println("TimeSync: " + new java.util.Date(clock.getRealSyncTime()));
        }
    }
}
