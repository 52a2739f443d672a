/*
 * Manages the app's SQLite database through Android's SQLiteOpenHelper and hands out one shared
 * helper per process. The stored schema version is compared with DATABASE_VERSION, and the
 * framework then calls onCreate for a new database, onUpgrade to apply stepwise migrations, or
 * onDowngrade to run reset statements and rebuild the schema. Every SQL statement, name and log
 * text comes from SQLiteLocationDAO.create calls.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    public static final String LOCATION_TABLE = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    public static final String LOCATION_TABLE_NAME = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. For example, a stored
     * version of 2 leads to onUpgrade(db, 2, 4), and a stored version of 5 leads to
     * onDowngrade(db, 5, 4).
     */
    private static final int DATABASE_VERSION = 4;

    private static final String createTableSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String addColumnSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String migrationSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String cleanupSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String downgradeSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String dropTableSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String resetSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String indexSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));
    private static final String upgradeSql = SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create(""));

    /**
     * volatile makes a thread that sees a non-null value at the unlocked check also see a fully
     * constructed helper.
     */
    private static volatile LocationDatabaseHelper instance = null;

    /**
     * The first check runs without locking so later calls cost nothing, and createInstance repeats
     * the check under the lock. The application context is used so the singleton does not keep a
     * shorter-lived context alive.
     */
    public static LocationDatabaseHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The repeated check means two threads that both saw null in getInstance still end up sharing
     * one helper.
     */
    private static synchronized LocationDatabaseHelper createInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        // Passing a null cursor factory makes the framework use its default cursors.
        super(context, SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")), null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no stored version, and the two statements execute in
        // this order.
        db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
        db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));

            TSLog.logger.debug(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
            TSLog.logger.debug(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")), SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")) + oldVersion + SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")) + newVersion);

        // Cases fall through so every later migration step is applied as well
        switch (oldVersion) {
            // Cases fall through, so oldVersion 1 runs the statements at 64, 67, 72 and 74, while
            // oldVersion 3 runs only those at 72 and 74.
            case 1:
                db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
            case 2:
                // An SQLiteException here is logged and swallowed, so the later steps still run.
                // Any other exception still propagates.
                try {
                    db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")), SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")) + e.getMessage());
                }
            case 3:
                // This statement is not guarded, so an exception here leaves onUpgrade.
                // SQLiteOpenHelper runs onUpgrade inside a transaction, so the stored version is
                // then not advanced.
                db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
                try {
                    db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
                } catch (SQLiteException e) {
                    Log.i(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")), SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")) + e.getMessage());
                }
            break;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through; the schema is then recreated
        switch (newVersion) {
            // With newVersion 1, the statements at 87 and 89 run. With 2, only 89 runs. Any other
            // value skips both.
            case 1:
                db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
            case 2:
                db.execSQL(SQLiteLocationDAO.create(LocationDatabaseHelper$SQLiteLocationDAO.create("")));
            break;
        }
        // Rebuilds the schema by running the creation statements against the already open
        // database.
        onCreate(db);
    }
}
