/*
 * Drives the DataBucketSosta plugin through Bridge and checks the Soste store by reading it back
 * with Sosta.allFromRepository. Before each test it clears the DataBucket statics an earlier test
 * left, starts the app, and waits until the onload DataBucket plugin has opened the database. That
 * way the store is ready before any plugin call.
 */
package net.velberio.plugins.databucket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.sosta.Bridge;
import net.velberio.sosta.TestData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBucketSostaPluginTest {
    /**
     * Both values are in milliseconds. NOW is taken once, when the class loads.
     */
    private static final long NOW = System.currentTimeMillis(), HOUR = 3600000;
    private Bridge app;

    @Before
    public void startWithTheOnloadDataBucket() throws Exception {
        TestData.resetDataBucket();
        app = new Bridge();
        TestData.awaitDataBucket();
    }

    /**
     * Collects the rifVendita of every stored sosta, in the order allFromRepository gives.
     */
    private List<String> stored() {
        List<String> rifs = new ArrayList<>();
        for (Sosta sosta : Sosta.allFromRepository(app.activity)) {
            rifs.add(sosta.rifVendita);
        }
        return rifs;
    }

    @Test
    public void setSosteReplacesEveryStoredSostaAndNeedsAnArray() throws Exception {
        app.call("DataBucketSosta", "setSoste", new JSONArray().put(TestData.sosta("1", NOW, NOW + HOUR)).put(TestData.sosta("2", NOW, NOW + 2 * HOUR)));
        // the service names the reference RiferimentoSosta, RifVendita or RifSosta
        JSONArray sent = new JSONArray().put(TestData.sosta("3", NOW, NOW + 3 * HOUR)).put(TestData.sosta("4", NOW, NOW + HOUR));
        // JSONObject.remove returns the removed value, so each line renames the reference field of
        // one sosta in place.
        sent.getJSONObject(0).put("RifVendita", sent.getJSONObject(0).remove("RiferimentoSosta"));
        sent.getJSONObject(1).put("RifSosta", sent.getJSONObject(1).remove("RiferimentoSosta"));
        Bridge.Result result = app.call("DataBucketSosta", "setSoste", sent);
        assertEquals(1, result.status);
        assertEquals("onCommit", result.message);
        // Only the second batch remains, so setSoste replaces rather than appends, and both
        // renamed fields were read as the reference.
        assertEquals(List.of("4", "3"), stored());

        // A string instead of an array fails with ERROR and leaves the stored soste as they were.
        assertEquals(9, app.call("DataBucketSosta", "setSoste", "soste").status);
        assertEquals(List.of("4", "3"), stored());
    }

    @Test
    public void removeAllSosteEmptiesTheStore() throws Exception {
        app.call("DataBucketSosta", "setSoste", new JSONArray().put(TestData.sosta("1", NOW, NOW + HOUR)).put(TestData.sosta("2", NOW, NOW + 2 * HOUR)));
        Bridge.Result result = app.call("DataBucketSosta", "removeAllSoste");
        assertEquals(1, result.status);
        assertEquals("onCommit", result.message);
        assertEquals(List.of(), stored());
    }
}
