/*
 * Logs three lines through TSLog.logger at INFO, DEBUG and ERROR. It then expects
 * LogDatabase.dumpLogs to contain each level and message, the calling method's name and the
 * exception's text, and expects clearLogs to succeed and remove them.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDatabaseTest {

    @Test
    public void dumpsTheLoggedMessagesAndClearsThem() {
        // The adapter is obtained before any logging and is destroyed with onDestroyService only
        // after the last dump.
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), new Intent());
        // Level 5 is set before logging, and the DEBUG assertions below expect debug lines to be
        // kept at this level.
        TSLog.setLogLevel(5);
        TSLog.logger.info("tracking started");
        TSLog.logger.debug("a debug line");
        TSLog.logger.error("sync failed", new IllegalStateException("no network"));

        String logs = LogDatabase.dumpLogs();
        assertTrue(logs.contains("INFO") && logs.contains("tracking started"));
        assertTrue(logs.contains("DEBUG") && logs.contains("a debug line"));
        assertTrue(logs.contains("ERROR") && logs.contains("sync failed"));
        assertTrue(logs.contains("dumpsTheLoggedMessagesAndClearsThem"));
        assertTrue(logs.contains("java.lang.IllegalStateException: no network"));

        assertTrue(LogDatabase.clearLogs());
        assertFalse(LogDatabase.dumpLogs().contains("tracking started"));
        adapter.onDestroyService();
    }
}
