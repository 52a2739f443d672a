/*
 * Gives the library one static SLF4J logger backed by logback. init resets the logback context,
 * then attaches a logcat appender that writes only the message text and a SQLite appender whose
 * file is in the app's databases folder, and sets the root level. setLogLevel stores the level, so
 * a later init keeps it, and also applies it at once. The other static helpers only prefix or
 * frame message text.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.android.SQLiteAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;

/**
 * The library's logger: it writes to logcat and, once it has the app's Context, to a SQLite file
 * that LogDatabase reads. The static helpers decorate messages.
 */
public class TSLog {
    private static final String DATABASE_NAME = "locationmanager-logs.db";
    private static final String BOX_LINE = "--------------------------------------------";
    /**
     * Indexed by the numeric log level: 0 is OFF and 5 is TRACE.
     */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    public static final Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static File databaseFile = null;
    /**
     * DEBUG until setLogLevel changes it. init applies whatever value is stored at that time.
     */
    private static Level level = Level.DEBUG;

    /**
     * Sends the log to logcat and to the SQLite file in the app's databases folder.
     */
    public static synchronized void init(Context context) {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset detaches earlier appenders, so calling init again does not double the output.
        loggerContext.reset();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Only the message text, with no time or level added.
        encoder.setPattern("%msg");
        encoder.start();
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(loggerContext);
        logcatAppender.setEncoder(encoder);
        logcatAppender.start();

        databaseFile = context.getDatabasePath(DATABASE_NAME);
        // Creates the databases folder, which may not exist yet, so the appender can create its
        // file there.
        databaseFile.getParentFile().mkdirs();
        SQLiteAppender sqliteAppender = new SQLiteAppender();
        sqliteAppender.setContext(loggerContext);
        sqliteAppender.setFilename(databaseFile.getPath());
        sqliteAppender.start();

        ch.qos.logback.classic.Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
        root.addAppender(logcatAppender);
        root.addAppender(sqliteAppender);
        root.setLevel(level);
    }

    public static File getDatabaseFile() {
        // Null until init has run.
        return databaseFile;
    }

    /**
     * 0 turns logging off; 1 to 5 log errors, warnings, info, debug and everything.
     */
    public static synchronized void setLogLevel(int logLevel) {
        // Out-of-range values are clamped: 9 becomes 5 (TRACE) and -2 becomes 0 (OFF).
        level = LEVELS[Math.max(0, Math.min(logLevel, LEVELS.length - 1))];
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(level);
    }

    public static String header(String message) {
        // For example, header("Start") gives a newline, a "+" followed by the dash line, "|
        // Start", then another "+" with the dash line, each on its own line.
        return "\n+" + BOX_LINE + "\n| " + message + "\n+" + BOX_LINE + "\n";
    }

    public static String boxRow(String message) {
        return "| " + message + "\n";
    }

    public static String info(String message) {
        return "[i] " + message;
    }

    public static String notice(String message) {
        return "[*] " + message;
    }

    public static String ok(String message) {
        return "[ok] " + message;
    }

    public static String on(String message) {
        return "[on] " + message;
    }

    public static String off(String message) {
        return "[off] " + message;
    }

    public static String warn(String message) {
        return "[!] " + message;
    }

    public static String error(String message) {
        return "[x] " + message;
    }
}
