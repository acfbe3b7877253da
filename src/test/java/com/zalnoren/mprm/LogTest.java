/*
 * Tests which log the message endpoint uses and what it writes. start sets the chosen system
 * properties from FLAGS before creating a Harness, so the endpoint reads them as it starts, and it
 * collects every framework log entry in entries. stop clears all flags and shuts the harness down
 * after each test, so no flag leaks into the next one. sendUnservedCode makes the endpoint log an
 * error, and logged searches the collected entries for a given level and prefix.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

import com.zalnoren.mprm.net.impl.message.EndPointImpl;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

public class LogTest {
    private static final String[] FLAGS = {"mbs.message.debug", "mbs.message.console", "mbs.message.debug.error.disable"};
    private final BlockingQueue<LogEntry> entries = new LinkedBlockingQueue<>();
    private Harness h;

    /**
     * The flags must be set before the Harness exists, because the endpoint reads them as it
     * starts.
     */
    private Harness start(String... flags) throws Exception {
        for (String flag : flags) {
            System.setProperty(flag, "true");
        }
        h = new Harness();
        LogReaderService reader = (LogReaderService) h.context.getService(
                h.context.getServiceReference(LogReaderService.class.getName()));
        // The listener is added after startup, so only entries logged after this point are
        // collected.
        reader.addLogListener(entries::add);
        return h;
    }

    @After
    public void stop() throws Exception {
        for (String flag : FLAGS) {
            System.clearProperty(flag);
        }
        if (h != null) {
            h.stop();
        }
    }

    /** Sends a message with a numeric code while no control handler is set: an error is logged. */
    private void sendUnservedCode() throws Exception {
        // A new binding on any free port; no control handler is registered, so the code-7 message
        // is not served.
        Connection c = h.service.openConnection(h.service.bind("socket://:0").getClientURL("127.0.0.1"));
        Message m = c.createMessage(7, false);
        m.setData("x");
        m.send();
    }

    /**
     * Takes entries, skipping those that do not match, until one matches or none arrives for 2 s,
     * then returns null; skipped entries are gone for later calls.
     */
    private String logged(int level, String start) throws InterruptedException {
        for (LogEntry e; (e = entries.poll(2, TimeUnit.SECONDS)) != null;) {
            if (e.getLevel() == level && e.getMessage().startsWith(start)) {
                return e.getMessage();
            }
        }
        return null;
    }

    @Test
    public void theFrameworkLogWritesToTheLogService() throws Exception {
        start();
        // Without flags debug is off.
        assertFalse(h.endPoint.log.isDebugOn());
        sendUnservedCode();
        assertEquals("!!! No control handler for message type: 7", logged(LogService.LOG_ERROR, "!!! No control"));
        // An empty prefix matches any debug entry, so null means no debug entry came at all.
        assertNull(logged(LogService.LOG_DEBUG, ""));
    }

    @Test
    public void flagsTurnOnDebugAndConsoleAndDropErrors() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // All three flags are set: debug output appears, is copied to the console, and the
            // unserved code logs no error entry.
            start(FLAGS);
            assertTrue(h.endPoint.log.isDebugOn());
            sendUnservedCode();
            assertEquals("Disptach message: 7", logged(LogService.LOG_DEBUG, "Disptach message"));
            assertNull(logged(LogService.LOG_ERROR, ""));
        } finally {
            System.setOut(old);
        }
        // Checked after System.out is restored; console lines carry the level in brackets.
        assertTrue(console.toString().contains("[DEBUG] Disptach message: 7"));
    }

    @Test
    public void outsideAFrameworkTheConsoleLogIsUsed() {
        PrintStream old = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            // With a null context the endpoint logs to the console with its category as prefix,
            // and the debug line is dropped because mbs.message.debug is unset.
            EndPointImpl endPoint = new EndPointImpl(null);
            endPoint.log.error("no framework", null);
            endPoint.log.debug("hidden");
        } finally {
            System.setOut(old);
        }
        assertEquals(EndPointImpl.MESSAGE_CATEGORY + " [ERROR] no framework", console.toString().trim());
    }
}
