/*
 * Reads and clears log events stored in an SQLite file using logback's event, exception and
 * property tables. dumpLogs opens the file read-only and first collects every exception trace line
 * into a map keyed by event id. It then walks the events in timestamp order and passes each row,
 * with that map, to formatRow, which renders one text line per event and appends the trace when
 * one exists. clearLogs opens the file read-write and deletes the rows of all three tables. Table
 * and column names come from logback's default name resolver, while separators, the date pattern
 * and log messages come from TSLogCipher.decrypt.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class LogDatabase {
    /**
     * Maps logback's table and column enums to the SQL names used in every query and column lookup
     * below.
     */
    private static DefaultDBNameResolver nameResolver         = new DefaultDBNameResolver();
    /**
     * Shared timestamp formatter, set to the device's default time zone in the static block;
     * formatRow uses it only while dumpLogs holds the LogDatabase.class monitor.
     */
    private static SimpleDateFormat      dateFormat;

    private static final String          decodedValue;
    private static final String          otherDecodedValue;
    /**
     * Projection for the event query; formatRow finds each column by its resolved name, so the
     * order here does not matter to it.
     */
    private static final String[]        selectColumns;

    static {
        decodedValue       = TSLogCipher.decrypt(TSLog$TSLog.decode(""));
        otherDecodedValue  = TSLogCipher.decrypt(TSLog$TSLog.decode(""));
        selectColumns   = new String[] {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
        };

        dateFormat = new SimpleDateFormat(TSLogCipher.decrypt(TSLog$TSLog.decode("")), Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Returns every stored event as text in timestamp order, or null when the database did not
     * open; the finally block closes the database whether or not a query throws.
     */
    public static String dumpLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLogCipher.decrypt(TSLog$TSLog.decode(""))));
            return null;
        }

        StringBuffer line = new StringBuffer();
        Cursor cursor = null;
        synchronized(LogDatabase.class) {
            try {
                // Reads all exception trace rows. The ordering clause starts with the event-id
                // column so that the rows of one event arrive next to each other, which the
                // grouping loop below depends on.
                cursor = db.query(
                    false,
                    nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                    null,
                    null,
                    null,
                    null,
                    null,
                    ColumnName.EVENT_ID + TSLogCipher.decrypt(TSLog$TSLog.decode("")),
                    null
                );

                Map<Long,String> exceptions = new HashMap<>();

                // lastId 0 means no row has been read yet. When the id changes, the text gathered
                // for the previous id is stored and the buffer is reset; for rows (5,a), (5,b),
                // (7,c), the map ends with 5 holding a+sep+b+sep and 7 holding c+sep, where sep is
                // the decrypted suffix.
                long lastId = 0;
                while (cursor.moveToNext()) {
                    // The first column is taken as the event id and read through getInt, the same
                    // way formatRow reads its id, so the boxed Long keys match on lookup.
                    long id = cursor.getInt(0);
                    if ((lastId != 0) && (id != lastId)) {
                        exceptions.put(lastId, line.toString());
                        line.setLength(0);
                    }
                    line.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE))) + TSLogCipher.decrypt(TSLog$TSLog.decode("")));
                    lastId = id;
                }

                // Add last.
                if (lastId != 0) {
                    exceptions.put(lastId, line.toString());
                }

                // The buffer is reused for the output text, so the trace text left over from the
                // last group has to be dropped first.
                line.setLength(0);
                cursor.close();

                // Events are read in timestamp order, and each row is appended as one formatted
                // line.
                cursor = db.query(
                    false,
                    nameResolver.getTableName(TableName.LOGGING_EVENT),
                    selectColumns,
                    null,
                    null,
                    null,
                    null,
                    ColumnName.TIMESTMP + TSLogCipher.decrypt(TSLog$TSLog.decode("")),
                    null);

                while (cursor.moveToNext()) {
                    line.append(formatRow(cursor, exceptions));
                }
                cursor.close();

            } finally {
                // Closes a cursor that was left open because a query or formatRow threw.
                if ((cursor != null) && (!cursor.isClosed())) {
                    cursor.close();
                }
                db.close();
            }
        }
        return line.toString();
    }

    /**
     * Clear logs.
     */
    public static boolean clearLogs() {
        // Returns true when the delete on the event table reports a non-negative row count;
        // exception and property rows are deleted only in that case.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(TSLogCipher.decrypt(TSLog$TSLog.decode(""))));
            return false;
        }
        int rows;
        synchronized (db) {
            // A null where-clause deletes every row and returns the number deleted.
            rows = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (rows >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(TSLogCipher.decrypt(TSLog$TSLog.decode(""))));
            } else {
                TSLog.logger.error(TSLog.error(TSLogCipher.decrypt(TSLog$TSLog.decode(""))));
            }
        }
        db.close();
        return rows >= 0;
    }

    /**
     * Builds one output line from the current cursor row: formatted timestamp, level, last segment
     * of the caller class, caller method and message, plus the stored trace text when the map
     * holds this event id. Decrypted delimiters separate the pieces, and a decrypted terminator
     * ends the line.
     */
    private static String formatRow(Cursor cursor, Map<Long,String> exceptions) {
        StringBuffer line   = new StringBuffer(1024);

        try {
            long eventId = cursor.getInt(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));

            // Log-date
            line.append(dateFormat.format(cursor.getLong(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP))))).append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            // Level
            line.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING)))).append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            line.append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            // Class-name: last segment of the caller class
            String fullClassName    = cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS)));
            // The delimiter is a decrypted regular expression passed to String.split. If the split
            // yields parts a, b and C, only C is appended; an empty result appends nothing.
            String[] split  = fullClassName.split(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            if (split.length > 0) {
                line.append(split[split.length - 1]);
            }
            line.append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            // Method-name
            line.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));
            line.append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
            // Message
            line.append(cursor.getString(cursor.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            if (exceptions.containsKey(eventId)) {
                line.append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
                line.append(exceptions.get(eventId));
            }
        } catch (java.lang.IllegalStateException e) {
            // If a column lookup throws IllegalStateException, the line keeps what was built so
            // far plus an error text with the exception message, and it still gets the terminator.
            e.printStackTrace();
            line.append(TSLog.error(TSLogCipher.decrypt(TSLog$TSLog.decode("")) + e.getMessage()));
        }
        line.append(TSLogCipher.decrypt(TSLog$TSLog.decode("")));
        return line.toString();
    }

    /**
     * Open the database
     * @param openFlags   e.g. SQLiteDatabase.OPEN_READONLY.
     */
    private static SQLiteDatabase openDatabase(int openFlags) {
        // Opens the file named by TSLog.getDatabaseFile with no cursor factory and the given
        // flags.
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, openFlags);
    }
}
