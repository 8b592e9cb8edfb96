/*
 * Checks that one start of the app registers plugin entries that each resolve to an instance,
 * including the five named services. It also checks that the onload DataBucket plugin creates the
 * Soste table. The DataBucket statics are reset first, so the table must come from this start.
 */
package net.velberio.sosta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsEveryPluginAndTheOnloadDataBucketMakesTheSosteTable() throws Exception {
        TestData.resetDataBucket();
        Bridge app = new Bridge();

        PluginManager plugins = app.appView.getPluginManager();
        List<String> services = new ArrayList<>();
        for (PluginEntry entry : plugins.getPluginEntries()) {
            services.add(entry.service);
            // getPlugin gives the instance for the service, and the service name is the failure
            // message if it gives null.
            assertNotNull(entry.service, plugins.getPlugin(entry.service));
        }
        assertEquals(true, services.containsAll(List.of("ScreenCaptureProtection", "KeyKeeper", "TimeSync", "DataBucket", "DataBucketSosta")));

        // DataBucket is initialised on the plugin's own thread, so the test waits for it before
        // querying.
        DataBucket bucket = TestData.awaitDataBucket();
        // sqlite_master lists the database's tables, so exactly one row means Soste exists.
        Cursor tables = bucket.openDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'Soste'", null);
        assertEquals(1, tables.getCount());
        tables.close();
        bucket.closeDatabase();
    }
}
