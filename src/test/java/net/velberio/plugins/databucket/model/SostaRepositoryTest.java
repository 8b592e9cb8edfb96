/*
 * Tests the Sosta repository methods directly against the DataBucket database, without starting
 * the app. Each test resets the DataBucket statics and initialises it on the application context.
 * It then saves rows built by TestData.sosta and reads them back. The checks cover which soste
 * count as active and in what order, how fields and /Date(...)/ timestamps come back, and that the
 * wipe statement empties the table.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.meta.SostaMetadata;
import net.velberio.plusnetworking.Ambiente;
import net.velberio.sosta.TestData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SostaRepositoryTest {
    /**
     * Rounded down to whole seconds, for example 12345 becomes 12000, so the exact millisecond
     * comparisons below do not depend on sub-second digits.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000, HOUR = 3600000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void openTheStore() throws Exception {
        TestData.resetDataBucket();
        DataBucket.initializeInstance(app);
    }

    @Test
    public void attiveAreTheStartedNotEndedSosteSoonestEndFirst() throws Exception {
        // Four soste: one ended, one not yet started and two running. Only the two running ones
        // may count as active.
        Sosta.saveToRepository(app, new JSONArray()
                .put(TestData.sosta("ended", NOW - 3 * HOUR, NOW - HOUR))
                .put(TestData.sosta("later", NOW - HOUR, NOW + 2 * HOUR))
                .put(TestData.sosta("future", NOW + HOUR, NOW + 2 * HOUR))
                .put(TestData.sosta("sooner", NOW - HOUR, NOW + HOUR)));
        List<String> attive = new ArrayList<>();
        for (Sosta sosta : Sosta.attiveFromRepository(app)) {
            attive.add(sosta.rifVendita);
        }
        // sooner ends an hour before later and comes first, so active soste are ordered by
        // earliest end.
        assertEquals(List.of("sooner", "later"), attive);
    }

    @Test
    public void rowsReadBackKeepTheirFields() throws Exception {
        // TestData.sosta gives Prolungabile true, Importo 1.5 and ambiente test. The first row
        // overrides all three, and the second keeps Prolungabile and changes ambiente and both
        // dates.
        Sosta.saveToRepository(app, new JSONArray()
                .put(TestData.sosta("1", NOW - HOUR, NOW + HOUR).put("Prolungabile", false).put("Importo", 2.75).put("ambiente", "prod"))
                .put(TestData.sosta("2", NOW - HOUR, NOW + 2 * HOUR).put("ambiente", "stage")
                        .put("DataInizio", "/Date(" + (NOW - HOUR) + "-0500)/").put("DataFine", "/Date(" + (NOW + 2 * HOUR) + ")/")));
        Sosta first = Sosta.fromRepository(app, "1");
        assertEquals(false, first.prolungabile);
        assertEquals(2.75, first.importo, 0);
        // The ambiente string maps to an Ambiente constant: prod to Prod, and below, stage to
        // Stage.
        assertEquals(Ambiente.Prod, first.ambiente);
        assertEquals(NOW - HOUR, first.dataInizio.getMillis());
        assertEquals(NOW + HOUR, first.dataFine.getMillis());
        // targa and tessera come from the Targa and tessera fields that TestData.sosta sets.
        assertEquals("AB123CD", first.targa);
        assertEquals("T1", first.tessera);
        Sosta second = Sosta.fromRepository(app, "2");
        assertEquals(true, second.prolungabile);
        assertEquals(Ambiente.Stage, second.ambiente);
        // The second row's dates carry a -0500 offset and no offset at all, and both read back as
        // the same milliseconds, so the suffix does not shift the instant.
        assertEquals(NOW - HOUR, second.dataInizio.getMillis());
        assertEquals(NOW + 2 * HOUR, second.dataFine.getMillis());
    }

    @Test
    public void theWipeStatementEmptiesTheTable() throws Exception {
        Sosta.saveToRepository(app, new JSONArray().put(TestData.sosta("1", NOW - HOUR, NOW + HOUR)));
        // Runs SostaMetadata's wipe SQL on the open database directly, outside the Sosta methods.
        DataBucket.getInstance().openDatabase().execSQL(new SostaMetadata().getWipeDataSqlStatement());
        assertEquals(List.of(), Sosta.allFromRepository(app));
    }
}
