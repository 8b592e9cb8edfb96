package net.velberio.sosta;

import java.lang.reflect.Field;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.DataBucketOpenHelper;

/**
 * Test helper for the app's statics, which outlive a test in Robolectric's sandbox.
 */
public final class TestData {

    /** Forgets the DataBucket of an earlier test, whose database belonged to that test's app. */
    public static void resetDataBucket() throws Exception {
        Field instance = DataBucket.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field buckets = DataBucketOpenHelper.class.getDeclaredField("buckets");
        buckets.setAccessible(true);
        ((List<?>) buckets.get(null)).clear();
    }

    /** Waits for the onload DataBucket plugin, which initialises DataBucket off the UI thread. */
    public static DataBucket awaitDataBucket() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            try {
                return DataBucket.getInstance();
            } catch (IllegalStateException notYet) {
                // the plugin's thread has not finished
            }
        }
        return DataBucket.getInstance();
    }
}
