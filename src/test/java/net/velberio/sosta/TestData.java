package net.velberio.sosta;

import de.garderel.cordova.plugin.LyfecycleHandler;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.DataBucketOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test helper for the app's statics, which outlive a test in Robolectric's sandbox.
 */
public final class TestData {

    /** Forgets the DataBucket of an earlier test, whose database belonged to that test's app. */
    public static void resetDataBucket() throws Exception {
        // Clearing instance makes getInstance throw IllegalStateException until DataBucket is
        // initialised again.
        Field instance = DataBucket.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // buckets is a static list and would keep the helpers of earlier tests.
        Field buckets = DataBucketOpenHelper.class.getDeclaredField("buckets");
        buckets.setAccessible(true);
        ((List<?>) buckets.get(null)).clear();
    }

    /** Forgets the activities that earlier tests left resumed. */
    public static void resetForeground() throws Exception {
        Field resumed = LyfecycleHandler.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        ((Collection<?>) resumed.get(null)).clear();
    }

    /** A sosta as the sosta service sends it, with the fields the app adds. */
    public static JSONObject sosta(String rifVendita, long inizio, long fine) throws JSONException {
        // Dates use the "/Date(<ms><offset>)/" form, here with a +0100 offset.
        return new JSONObject().put("RiferimentoSosta", rifVendita)
                .put("DataInizio", "/Date(" + inizio + "+0100)/").put("DataFine", "/Date(" + fine + "+0100)/")
                .put("Targa", "AB123CD").put("Importo", 1.5).put("Prolungabile", true).put("Vettore", "V1")
                .put("CodiceParcheggio", "P1").put("CodiceStallo", "S1").put("Parcheggio", "Centro")
                .put("Minuti", 60).put("MinutiPagati", 60).put("Comune", "Roma")
                .put("tessera", "T1").put("guidAccount", "G1").put("ambiente", "test");
    }

    /** Waits for the onload DataBucket plugin, which initialises DataBucket off the UI thread. */
    public static DataBucket awaitDataBucket() throws InterruptedException {
        // Poll every 10 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            try {
                return DataBucket.getInstance();
            } catch (IllegalStateException notYet) {
                // the plugin's thread has not finished
            }
        }
        // One last try, which throws IllegalStateException if DataBucket is still not ready.
        return DataBucket.getInstance();
    }
}
