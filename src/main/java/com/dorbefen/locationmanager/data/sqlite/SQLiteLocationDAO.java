/*
 * Stores and reads location records in a SQLite database opened through LocationDatabaseHelper,
 * keeping one writable handle in _dbh that dbh() reopens on demand. Reads turn cursor rows into
 * LocationModel objects through hydrate; allWithLocking and first also write 1 into a column of
 * the rows they return, and the unlock overloads write 0 back. persist inserts a row and then
 * calls shrink, while prune, destroy, destroyAll and clear delete rows. Every database step holds
 * the handle's monitor, and writes also run inside beginTransaction/endTransaction. Every table,
 * column, clause and log text comes from decrypt, which builds static lookup tables once and XORs
 * each char of its argument with a key stream derived from those tables and from the name of the
 * method calling it.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the location database.
 */
public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Runs in the static initializer, so the decrypt key for this value comes from this class name
     * plus the initializer's method name, not from any instance method.
     */
    private static final String TAG = decrypt(StringCodec$SQLiteLocationDAO.decode(""));

    /**
     * Kept so dbh() can ask the helper for a new handle after close() has closed the old one.
     */
    private Context context;
    /**
     * Read only through dbh(), except in close(); it may hold a closed handle, which dbh() treats
     * the same as null.
     */
    private SQLiteDatabase _dbh;

    public SQLiteLocationDAO(Context context) {
        this.context = context;
        // Opens the database at construction, so an open failure surfaces here instead of on the
        // first query.
        dbh();
    }

    /**
     * Returns the cached handle while it is open; otherwise it asks the helper returned by
     * LocationDatabaseHelper.getInstance for a writable database and caches it for later calls.
     */
    private SQLiteDatabase dbh() {
        if (_dbh == null || !_dbh.isOpen()) {
            try {
                _dbh = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode(""))), e);
                e.printStackTrace();
                // Rethrown after logging, so callers see the failure and _dbh keeps its previous
                // value.
                throw e;
            }
        }
        return _dbh;
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase dbh = dbh();
        // Every method locks the handle object itself, so reads and writes from different threads
        // on the same open handle run one at a time.
        synchronized (dbh) {
            try {
                cursor = dbh.query(false,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        null, null,null,
                        null, null,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(), null
                );
                // A fresh cursor sits before its first row, so moveToNext visits each row exactly
                // once.
                while (cursor.moveToNext()) {
                    records.add(hydrate(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer maxRecords) {
        List<LocationModel> records = new ArrayList<>();
        String limit = null;
        // A value of zero or less leaves limit null, which means no limit; for example 50 becomes
        // the text "50".
        if (maxRecords > 0) {
            limit = maxRecords.toString();
        }
        Cursor cursor = null;
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            try {
                cursor = dbh.query(false,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        null,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),null,
                        null, null,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        limit
                );
                List<Integer> ids = new ArrayList<>();

                while (cursor.moveToNext()) {
                    // Reads column 0 as the row's integer key for the update below, which relies
                    // on the table's first column holding the value the where clause matches.
                    ids.add(cursor.getInt(0));
                    records.add(hydrate(cursor));
                }

                ContentValues lockValues = new ContentValues();
                lockValues.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 1);
                // The where clause joins the collected keys with a decoded separator between a
                // decoded prefix and suffix, so one update marks all fetched rows; n is the count
                // of rows changed.
                int n = dbh.update(
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        lockValues,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) + TextUtils.join(decrypt(StringCodec$SQLiteLocationDAO.decode("")), ids) + decrypt(StringCodec$SQLiteLocationDAO.decode("")), null
                );
                TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + n + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return records;
    }

    @Override
    @Nullable
    public LocationModel first() {
        Cursor cursor = null;
        LocationModel record = null;
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            try {
                cursor = dbh.query(false,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        null,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),null,
                        null, null,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) + Settings.getLocationsOrderDirection(),
                        decrypt(StringCodec$SQLiteLocationDAO.decode(""))
                );
                // moveToFirst returns false on an empty result, which skips both hydration and the
                // update and leaves record null.
                if (cursor.moveToFirst()) {
                    record = hydrate(cursor);
                    ContentValues lockValues = new ContentValues();
                    lockValues.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 1);
                    // Matches the row by appending record.id to a decoded clause; the id is an
                    // int, so the clause holds only digits after that prefix.
                    int n = dbh.update(
                            decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                            lockValues,
                            decrypt(StringCodec$SQLiteLocationDAO.decode("")) + record.id, null);
                    TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + n + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return record;
    }

    @Override
    public boolean unlock(LocationModel record) {
        SQLiteDatabase dbh = dbh();
        boolean success = false;
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                ContentValues unlockValues = new ContentValues();
                unlockValues.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 0);

                int rowsAffected = dbh.update(decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        unlockValues,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        new String[] {record.id.toString()}
                );
                // The transaction commits even when no row matched; only an exception from update
                // skips this call, so endTransaction then rolls back and success stays false.
                dbh.setTransactionSuccessful();
                TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + record.getUUID()));
                success = (rowsAffected == 1);
            } finally {
                dbh.endTransaction();
            }
        }
        return success;
    }

    @Override
    public boolean unlock(List<LocationModel> records) {
        SQLiteDatabase dbh = dbh();
        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : records) {
            ids.add(record.id);
        }
        ContentValues unlockValues = new ContentValues();
        unlockValues.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 0);
        boolean match;
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                Integer rowsAffected = dbh.update(decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        unlockValues,
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) + TextUtils.join(decrypt(StringCodec$SQLiteLocationDAO.decode("")), ids) + decrypt(StringCodec$SQLiteLocationDAO.decode("")), null
                );
                // For example, three records of which only two rows still exist give rowsAffected
                // 2 and a false result, yet the two changed rows are still committed below.
                match = (rowsAffected == records.size());
                if (match) {
                    TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowsAffected + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                } else {
                    TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowsAffected + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                }
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
        return match;
    }


    @Override
    public boolean unlock() {
        SQLiteDatabase dbh = dbh();
        boolean success = false;
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                ContentValues unlockValues = new ContentValues();
                unlockValues.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 0);

                int rowsAffected = dbh.update(decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        unlockValues,
                        null, null
                );
                dbh.setTransactionSuccessful();
                success = (rowsAffected > 0);
            } finally {
                dbh.endTransaction();
            }
        }
        return success;
    }

    @Override
    public boolean persist(TSLocation location) {
        SQLiteDatabase dbh = dbh();
        try {
            ContentValues values = getContentValues(location);
            // Stays 0 only if insert throws, and in that case the outer catch returns false before
            // the test below runs.
            long rowId = 0;
            synchronized (dbh) {
                dbh.beginTransaction();
                try {
                    rowId = dbh.insert(decrypt(StringCodec$SQLiteLocationDAO.decode("")), null, values);
                    TSLog.logger.info(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + location.getUUID()));
                    dbh.setTransactionSuccessful();
                } finally {
                    dbh.endTransaction();
                }
            }
            // SQLiteDatabase.insert returns -1 on failure, so any other id counts as stored.
            if (rowId > -1) {
                // Cull any records beyond max here.
                int maxRecords = Settings.getMaxRecordsToPersist();
                // A negative setting turns culling off; zero still calls shrink(0).
                if (maxRecords >= 0) {
                    // Called after the insert block has released the monitor; shrink takes the
                    // lock again and commits its own transaction.
                    shrink(maxRecords);
                }
                return true;
            }
            TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowId));
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String persist(JSONObject jsonLocation) {
        SQLiteDatabase dbh = dbh();
        ContentValues values = getContentValues(jsonLocation);

        // Generate our own UUID for this record.
        String uuid = String.valueOf(UUID.randomUUID());
        // The UUID is generated here rather than read from the JSON, so the return value is the
        // only way a caller learns it.
        values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), uuid);

        long rowId = 0;
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                rowId = dbh.insert(decrypt(StringCodec$SQLiteLocationDAO.decode("")), null, values);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + uuid));
            // Cull any records beyond max here.
            int maxRecords = Settings.getMaxRecordsToPersist();
            if (maxRecords >= 0) {
                shrink(maxRecords);
            }
            return uuid;
        }
        TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowId));
        return null;
    }

    /**
     * Deletes the rows chosen by a where clause that places max between two decoded strings, in
     * its own transaction; max is an int, so the built clause holds only digits from it.
     */
    public void shrink(int max) {
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                TSLog.logger.debug(TSLog.info(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + max));
                String sql = decrypt(StringCodec$SQLiteLocationDAO.decode("")) +max + decrypt(StringCodec$SQLiteLocationDAO.decode(""));
                dbh.delete(decrypt(StringCodec$SQLiteLocationDAO.decode("")), sql, null);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }
    @Override
    public void prune(int minutes) {
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                TSLog.logger.debug(TSLog.info(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + minutes + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                String whereClause = decrypt(StringCodec$SQLiteLocationDAO.decode("")) +minutes + decrypt(StringCodec$SQLiteLocationDAO.decode(""));
                dbh.delete(decrypt(StringCodec$SQLiteLocationDAO.decode("")), whereClause, null);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    @Override
    public boolean destroy(LocationModel record) {
        SQLiteDatabase dbh = dbh();
        boolean success = false;
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                int rowsAffected = dbh.delete(
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        new String[]{record.id.toString()}
                );

                // A count other than one is logged as an error but still committed, so the result
                // is the only way a caller sees it.
                if (rowsAffected == 1) {
                    TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + record.getUUID()));
                } else {
                    TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + record.getUUID()));
                }
                dbh.setTransactionSuccessful();
                success = (rowsAffected == 1);
            } finally {
                dbh.endTransaction();
            }
        }
        return success;
    }

    @Override
    public void destroyAll(List<LocationModel> records) {
        SQLiteDatabase dbh = dbh();
        List<Integer> ids = new ArrayList<>();
        for (LocationModel record : records) {
            ids.add(record.id);
        }
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                Integer rowsAffected = dbh.delete(
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")),
                        decrypt(StringCodec$SQLiteLocationDAO.decode("")) +
                                TextUtils.join(decrypt(StringCodec$SQLiteLocationDAO.decode("")), ids) +
                                decrypt(StringCodec$SQLiteLocationDAO.decode("")), null
                );
                // On a mismatch no record is flagged, even though any rows that did match are
                // deleted and the transaction still commits.
                if (rowsAffected == records.size()) {
                    TSLog.logger.debug(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowsAffected + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                    for (LocationModel record : records) {
                        record.destroyed = true;
                    }
                } else {
                    TSLog.logger.error(TSLog.error(decrypt(StringCodec$SQLiteLocationDAO.decode("")) + rowsAffected + decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
                }
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase dbh = dbh();
        synchronized (dbh) {
            dbh.beginTransaction();
            try {
                dbh.delete(decrypt(StringCodec$SQLiteLocationDAO.decode("")), null, null);
                dbh.setTransactionSuccessful();
            } finally {
                dbh.endTransaction();
            }
        }
        return true;
    }

    @Override
    public int count() {
        Cursor cursor = null;
        int count = 0;
        SQLiteDatabase dbh = dbh();
        String sql = decrypt(StringCodec$SQLiteLocationDAO.decode(""));
        synchronized (dbh) {
            try {
                cursor = dbh.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    @Override
    public void close() {
        // _dbh keeps the closed handle, so the next dbh() sees isOpen() false and opens a new one.
        if ((_dbh != null) && _dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
            _dbh.close();
        }
    }


    /**
     * Builds a model bound to this DAO from one integer and three strings, each column found by
     * name through getColumnIndex, so the query's column order does not matter here.
     */
    private LocationModel hydrate(Cursor cursor) {
        return new LocationModel(SQLiteLocationDAO.this, cursor.getInt(cursor.getColumnIndex(decrypt(StringCodec$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCodec$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCodec$SQLiteLocationDAO.decode("")))),
                cursor.getString(cursor.getColumnIndex(decrypt(StringCodec$SQLiteLocationDAO.decode(""))))
        );
    }

    private ContentValues getContentValues(JSONObject jsonLocation) {
        ContentValues values = new ContentValues();
        try {
            // Puts the whole JSON text first; a JSONException from getString below leaves the map
            // with this entry only, and the partial map is still returned.
            values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), jsonLocation.toString());
            values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), jsonLocation.getString(decrypt(StringCodec$SQLiteLocationDAO.decode(""))));
            values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Fills four decoded columns: the rendered JSON text, the UUID, the timestamp and a 0 for the
     * fourth column.
     */
    private ContentValues getContentValues(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), location.renderJson().toString());
        values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), location.getUUID());
        values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), location.getTimestamp());
        values.put(decrypt(StringCodec$SQLiteLocationDAO.decode("")), 0);
        return values;
    }

    /**
     * Filled once by initTables: slot 0 substitution bytes, slots 1 to 4 the four word tables,
     * slot 5 the expanded key words, slot 6 a four-word mask and slot 7 the stack depth used by
     * decrypt.
     */
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits, so a negative n rotates left: for n -8, x << 40
     * becomes x << 8 and x >>> -8 becomes x >>> 24.
     */
    private static final int rotateRight(final int x, final int n) {
        return (x << (32 - n)) | (x >>> n);
    }

    /**
     * Replaces each of the four bytes of word with table[byte] and reassembles them in place; with
     * the 256-entry table built here every index is in range, so the catch paths only matter for a
     * smaller table.
     */
    private static final int substituteWord(final byte[] table, final int word) {
        int result = table[14] << 16;
        try {
            byte b0 = table[word & 0xFF];
            byte b1 = table[(word >> 8) & 0xFF];
            byte b2 = table[(word >> 16) & 0xFF];
            byte b3 = table[(word >> 24) & 0xFF];
            // Each looked-up byte is masked with 0xFF before shifting, so sign extension of
            // negative bytes cannot spill into higher bytes.
            result = ((b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
            return result;
        } catch (Exception e) {
            try {
                return table[word & 0x7F] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    /**
     * Builds every table decrypt needs, stores them in tables and then records the stack depth;
     * decrypt calls this once, when tables is still null.
     */
    private static final void initTables() {
        Object[] result;
        int[] powers = new int[256];
        byte Sbox[] = new byte[256];
        int[] Te0 = new int[256], Te1 = new int[256], Te2 = new int[256], Te3 = new int[256];
        int Rcon[] = new int[30];

        // Powers of 3 in GF(2^8)
        int t = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = t;
            // Multiplies t by 3 modulo 0x11B: t=1 gives 1^2=3, t=3 gives 3^6=5, t=5 gives 5^10=15.
            t ^= t << 1 ^ (t >>> 7) * 0x11B;
        }

        // Set directly because zero never appears among the powers, so the loop below never writes
        // index 0.
        Sbox[0] = 0x63;
        try {
            for (int i = 0; i < 0xFF; i++) {
                // Pairs powers[i] with the power whose exponent brings the sum to 255.
                int p = powers[0xFF - i];
                // Copying the byte into the next byte makes the right shifts by 4 to 7 act like
                // rotations within the low byte; the byte cast keeps only those 8 bits.
                int s = p | p << 8;
                Sbox[powers[i]] = (byte) (s ^ (s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7) ^ 0x63);
            }

            for (int i = 0; i < 0x100; i++) {
                int s = Sbox[i] & 0xFF;
                // s2 is s doubled modulo 0x11B and s3 is s2 ^ s; t packs s3, s, s and s2 from the
                // high byte down to the low byte.
                final int s2 = (s << 1) ^ (s >>> 7) * 0x11B;

                int s3 = s2 ^ s;

                t = (s3 << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                t = t & (-1);

                Te0[i] = t;

                // Negative shift counts rotate left by 8, 16 and 24 bits, so each of these tables
                // is Te0 with its bytes rotated.
                Te1[i] = (rotateRight(t, -8)) ^ 0;
                Te2[i] = (rotateRight(t, -16)) ^ 0;

                Te3[i] = (rotateRight(t, -24)) ^ 0;
            }

            int r = 1;
            for (int i = 0; i < 30; i++) {
                Rcon[i] = r;
                // Each entry doubles the previous one modulo 0x11B, starting from 1.
                r = r << 1 ^ (r >>> 7) * 0x11B;
            }
        } catch (Exception e) {
            //Do nothing...
        }

        // Placeholder key bytes
        byte[] key = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        //RoundKeys
        int keyInt = 4;
        // With four key words this gives 10 rounds and (10 + 1) * 4 = 44 schedule words.
        int rounds = keyInt + 6;
        int roundKeyCount = (rounds + 1) * 4;
        int KC = keyInt;

        int[] W = new int[roundKeyCount];

        try {
            for (int i = 0, offset = 0; offset < 16; offset += 4, i++) {
                // + binds tighter than &, so the index is ((i >> 2) * 4 + i) & 3, which equals i
                // for i from 0 to 3; each group of four key bytes becomes one little-endian word.
                W[(i >> 2) * 4 + i & 3] =
                        key[offset] & 0xFF |
                                (key[offset + 1] & 0xFF) << 8 |
                                (key[offset + 2] & 0xFF) << 16 |
                                key[offset + 3] << 24;
            }

            // Each new word is the word four places back XORed with temp; on every fourth word
            // temp is first rotated right by 8, substituted through Sbox and XORed with the next
            // Rcon entry.
            for (int t2 = KC; t2 < roundKeyCount; t2++) {
                int temp = W[((t2 - 1) >> 2) * 4 + ((t2 - 1) & 3)];
                if ((t2 % KC) == 0) {
                    final int re = rotateRight(temp, 8);
                    final int si = substituteWord(Sbox, re);
                    final int ri = Rcon[(t2 / KC) - 1];
                    temp = si ^ ri;
                } else {
                    if ((KC > 6) && ((t2 % KC) == 4)) {
                        temp = substituteWord(Sbox, temp);
                    }
                }

                // ((x >> 2) * 4 + (x & 3)) equals x for any non-negative x, so this is W[t2] =
                // W[t2 - KC] ^ temp.
                W[(t2 >> 2) * 4 + (t2 & 3)] = W[((t2 - KC) >> 2) * 4 + ((t2 - KC) & 3)] ^ temp;
            }
        } catch (Exception e) {
            //Do nothing...
        }

        // Placeholder block mask
        int[] xorCode = new int[]{0, 0, 0, 0};

        // Slot 7 is null here and is filled by verifyCallStack, which is why that call must come
        // after tables is assigned.
        result = new Object[]{Sbox, Te0, Te1, Te2, Te3, W, xorCode, null};

        tables = result;
        verifyCallStack();
    }

    /**
     * Walks the current stack from index 1, finds the first frame whose class name plus method
     * name hashes the same as this class's initTables, and stores that index in tables[7]; the
     * exception paths store 4 or 3.
     */
    private static final void verifyCallStack() {
        try {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            final int size = elements.length;
            // The match depends on the exact package, class and method name, so renaming or moving
            // this class or initTables changes which frame is found.
            int hash = "com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAOinitTables".hashCode();
            for (int index = 1; index < size; ++index) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(elements[index].getClassName())
                            .append(elements[index].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                } finally {
                    // The check sits in finally, so it still runs when building the name failed
                    // and stored 4 in slot 7.
                    if (builder.toString().hashCode() == hash) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            tables[7] = 0x3;
        }
    }

    // LocationDatabaseHelper's name for decrypt.
    static final String create(final String cipher) {
        // Because decrypt reads the frame that calls it, strings passed through here are keyed by
        // this class and the name create, whichever class calls create.
        return decrypt(cipher);
    }

    /**
     * XORs every char of cipher with a key stream, so applying it twice with the same calling
     * frame gives back the input; the frame chosen by tables[7] sits at the same depth that
     * initTables held, which is the caller of decrypt.
     */
    static final String decrypt(final String cipher) {
        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The key is the hash of the calling class and method name, so moving a decrypt call into
        // another method, or renaming that method, changes the output for the same input.
        int key = (elements[(int) tables[7]].getClassName() + elements[(int) tables[7]].getMethodName()).hashCode();

        // Four state words start as the key hash XORed with the four mask words from slot 6.
        int k0 = key ^ ((int[]) tables[6])[0x0];
        int k1 = key ^ ((int[]) tables[6])[0x1];
        int k2 = key ^ ((int[]) tables[6])[0x2];
        int k3 = key ^ ((int[]) tables[6])[0x3];

        final int[] KeySchedule = (int[]) tables[5];

        final int[] Te0 = (int[]) tables[1];
        final int[] Te1 = (int[]) tables[2];
        final int[] Te2 = (int[]) tables[3];
        final int[] Te3 = (int[]) tables[4];
        final byte[] Sbox = (byte[]) tables[0];

        final char[] ciphers = cipher.toCharArray();
        try {
            for (int ipos = 0, olen = ciphers.length; ipos < olen; ++ipos) {
                // Every 8 chars the state is run through the rounds below and replaced by the
                // result, which serves as both the next state and the next 8 chars of key stream.
                if (ipos % 8 == 0) {
                    // Encrypt the running state to get the next 8 chars of key stream
                    int t0 = k0 ^ KeySchedule[0];
                    int t1 = k1 ^ KeySchedule[1];
                    int t2 = k2 ^ KeySchedule[2];
                    int t3 = k3 ^ KeySchedule[3];

                    int v;
                    // Runs nine rounds, with v taking the values 4, 8 up to 36, each mixing all
                    // four words through the four tables and XORing in four schedule words.
                    for (v = 4; v < 40; v += 4) {
                        int u0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[t3 >>> 24] ^ KeySchedule[v];
                        int u1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[t0 >>> 24] ^ KeySchedule[v + 1];
                        int u2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[t1 >>> 24] ^ KeySchedule[v + 2];
                        int u3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[t2 >>> 24] ^ KeySchedule[v + 3];
                        t0 = u0;
                        t1 = u1;
                        t2 = u2;
                        t3 = u3;
                    }

                    // After the loop v is 40, so this last round substitutes through Sbox without
                    // the word tables and XORs in schedule words 40 to 43.
                    k0 = (Sbox[t0 & 0xFF] & 0xFF) ^ ((Sbox[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Sbox[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^ (Sbox[t3 >>> 24] << 24) ^ KeySchedule[v + 0];
                    k1 = (Sbox[t1 & 0xFF] & 0xFF) ^ ((Sbox[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Sbox[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^ (Sbox[t0 >>> 24] << 24) ^ KeySchedule[v + 1];
                    k2 = (Sbox[t2 & 0xFF] & 0xFF) ^ ((Sbox[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Sbox[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^ (Sbox[t1 >>> 24] << 24) ^ KeySchedule[v + 2];
                    k3 = (Sbox[t3 & 0xFF] & 0xFF) ^ ((Sbox[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((Sbox[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^ (Sbox[t2 >>> 24] << 24) ^ KeySchedule[v + 3];
                }

                try {
                    switch (ipos % 8) {
                        case 0x0:
                            // The compound ^= narrows to char, keeping 16 bits: even positions
                            // take the high half of a word and odd positions the low half, so ipos
                            // 9 takes the low half of k0 from the second block.
                            ciphers[ipos] ^= k0 >> Short.SIZE;
                            break;
                        case 0x1:
                            ciphers[ipos] ^= k0;
                            break;
                        case 0x2:
                            ciphers[ipos] ^= k1 >> Short.SIZE;
                            break;
                        case 0x3:
                            ciphers[ipos] ^= k1;
                            break;
                        case 0x4:
                            ciphers[ipos] ^= k2 >> Short.SIZE;
                            break;
                        case 0x5:
                            ciphers[ipos] ^= k2;
                            break;
                        case 0x6:
                            ciphers[ipos] ^= k3 >> Short.SIZE;
                            break;
                        case 0x7:
                            ciphers[ipos] ^= k3;
                            break;
                    }
                } catch (Exception e) {
                    //Do nothing...
                }
            }
        } catch (Exception e) {
            //Do nothing...
        }
        // A new String is built from the changed array; the cipher argument itself is not altered.
        return new String(ciphers);
    }
}
