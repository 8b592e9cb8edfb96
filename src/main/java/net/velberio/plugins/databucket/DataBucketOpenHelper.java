/*
 * SQLiteOpenHelper that builds and migrates the database from buckets held in a static list. Each
 * lifecycle hook runs every bucket's statement, in registration order, inside one transaction; an
 * exception skips setTransactionSuccessful, so endTransaction rolls back every statement of that
 * pass.
 */
package net.velberio.plugins.databucket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.meta.Bucket;

final public class DataBucketOpenHelper extends SQLiteOpenHelper {
    public static final String TAG = "DataBucketOpenHelper";

    /**
     * Static, so registrations made before any helper exists apply to every instance; it has to be
     * filled before the database is first created.
     */
    private static final List<Bucket> buckets = new ArrayList<>();

    public DataBucketOpenHelper(Context context,
                                String name,
                                SQLiteDatabase.CursorFactory factory,
                                int version) {
        super(context, name, factory, version);
    }

    @SuppressWarnings("WeakerAccess")
    public static final boolean registerExtension(@NonNull Bucket bucket) {
        return buckets.add(bucket);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.d(TAG, "onOpen " + db.getPath());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // e.g. with three buckets whose second CREATE fails, the first table is rolled back too
        // and the exception propagates.
        db.beginTransaction();
        try {
            for(Bucket bucket : buckets) {
                db.execSQL(bucket.getCreateTableSqlStatement());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for(Bucket bucket : buckets) {
                // A null or empty statement is skipped, so a bucket can run nothing for a given
                // version change.
                String drop = bucket.getUpgradeSqlStatement(oldVersion, newVersion);

                if(drop != null && !drop.isEmpty()) {
                    db.execSQL(drop);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            for(Bucket bucket : buckets) {
                // Same null-or-empty rule as onUpgrade.
                String drop = bucket.getDowngradeSqlStatement(oldVersion, newVersion);

                if(drop != null && !drop.isEmpty()) {
                    db.execSQL(drop);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
