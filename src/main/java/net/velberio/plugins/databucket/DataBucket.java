/*
 * Process-wide owner of the bucket database. initializeInstance reads bucket class names from the
 * app's available_buckets string array, instantiates and registers each with DataBucketOpenHelper,
 * then creates the singleton around that helper; getInstance throws until this has happened.
 * openDatabase and closeDatabase share one database handle through a reference count.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import net.velberio.plugins.PlatformUtils.PlatformUtils;
import net.velberio.plugins.databucket.meta.Bucket;

final public class DataBucket {
    private static SQLiteOpenHelper mDataBucketHelper = null;
    private static DataBucket instance;
    public static final String TAG = "DataBucket";

    /**
     * Number of callers between openDatabase and closeDatabase; the handle is open while it is
     * above zero.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDatabase;

    public static final String DB_NAME = "plusdatabucket.db";
    public static final int DB_VERSION = 1;

    public static synchronized void initializeInstance(Context context) {
        // Once an instance exists, further calls do nothing.
        if (instance == null) {
            int arrayId = PlatformUtils.getResourceIdentifierFromMainPackage(context, "array", "available_buckets");
            String[] available_buckets = context.getResources().getStringArray(arrayId);

            for(String plugin : available_buckets) {
                try {

                    Log.d(TAG, "VALID CLASS: " + plugin);
                    Class cls = Class.forName(plugin);

                    // Needs a public no-argument constructor; any failure aborts initialisation
                    // with a RuntimeException and leaves the instance unset.
                    Bucket bucket = (Bucket) cls.newInstance();
                    DataBucketOpenHelper.registerExtension(bucket);

                } catch(Exception e) {
                    Log.e(TAG,
                            "Found valid plugin but an exception occurred. The plugin" +
                                    " MUST implement static method 'public final Bucket bucketFactory() {...}'", e);
                    throw new RuntimeException(e);
                }
            }


            // Registration comes first because the helper creates tables from the registered
            // buckets when the database is first opened.
            SQLiteOpenHelper helper = new DataBucketOpenHelper(context, DB_NAME, null, DB_VERSION);
            initializeInstance(helper);
        }
    }

    private static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DataBucket();
            mDataBucketHelper = helper;
        }
    }

    public static synchronized DataBucket getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DataBucket.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // e.g. two opens then one close leave the counter at 1 and the handle open; the second
        // close drops it to 0 and closes it.
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            Log.d(TAG, "Opening new database");
            mDatabase = mDataBucketHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            Log.d(TAG, "Closing database");
            mDatabase.close();
        }
    }

}
