/*
 * Tests cancelling messages and packets over a loopback connection: data cancelled before sending
 * never reaches a handler, a cancelled member of a packet arrives with null data between its
 * neighbours, and a writer or reader blocked mid-transfer is released with an IOException. Each
 * test registers handlers on the harness service, sends on conn and checks the entries handlers
 * put into received through next(). Most tests end with assertUsable, which checks that the
 * connection still carries traffic after the cancel.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

public class CancelTest extends LoopbackTest {

    /**
     * Sends an async "after" message and expects the recorder to report it, so the caller must
     * have the recorder registered for "after".
     */
    private void assertUsable() throws Exception {
        Message m = conn.createMessage("after", false);
        m.setData("usable");
        m.send();
        assertEquals("after:usable", next());
    }

    @Test
    public void cancelBeforeSendingDropsTheData() throws Exception {
        // The recorder also takes "t", so any cancelled "t" data that got through would show up in
        // received.
        h.service.registerMessageHandler(recorder, new String[] {"t", "after"});
        Message m = conn.createMessage("t", false);
        m.setData("never");
        // A message cancelled before send must make send throw rather than transmit its data.
        m.cancel();
        try {
            m.send();
            fail();
        } catch (IOException e) {
        }
        Packet p = conn.createPacket(false);
        p.beginMessage("t").getOutput().write("never".getBytes());
        // A cancelled packet is refused the same way by sendPacket.
        p.cancel();
        try {
            p.sendPacket();
            fail();
        } catch (IOException e) {
        }
        assertUsable();
        // next() has already taken "after:usable", so an empty queue proves neither cancelled "t"
        // item was delivered.
        assertTrue(received.isEmpty());
    }

    @Test
    public void aPacketMemberCancelledAcrossChunksIsDropped() throws Exception {
        // A member whose getData returns null is recorded as "cancelled"; the peer still
        // dispatches it, in packet order.
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            byte[] data = m.getData();
            received.add(m.getType() + ":" + (data == null ? "cancelled" : data.length + " bytes"));
        }), new String[] {"keep", "big", "last"});
        h.service.registerMessageHandler(recorder, new String[] {"after"});
        Packet p = conn.createPacket(false);
        p.beginMessage("keep").getOutput().write(bytes(10));
        Message big = p.beginMessage("big");
        // The test expects 2500 bytes to span more than one chunk, so part of "big" may already be
        // on the wire when it is cancelled.
        big.getOutput().write(bytes(2500));
        big.cancel();
        p.beginMessage("last").getOutput().write(bytes(20));
        p.sendPacket();
        assertEquals("keep:10 bytes", next());
        assertEquals("big:cancelled", next());
        assertEquals("last:20 bytes", next());
        assertUsable();
    }

    @Test
    public void cancelWhileTheSenderWaitsForConfirmations() throws Exception {
        // reading tells the test that the handler has started, and cancelled keeps the handler
        // from draining the input until the sender has been cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        CountDownLatch reading = new CountDownLatch(1);
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            reading.countDown();
            cancelled.await();
            try {
                byte[] buf = new byte[4096];
                while (m.getInput().read(buf) != -1) {
                }
                received.add("read to the end");
            } catch (IOException e) {
                received.add("aborted");
            }
        }), new String[] {"huge"});
        h.service.registerMessageHandler(recorder, new String[] {"after"});
        Message m = conn.createMessage("huge", false);
        Thread writer = new Thread(() -> {
            try {
                m.getOutput().write(bytes(2 * 1024 * 1024));
                received.add("written");
            } catch (IOException e) {
                received.add("writer: " + e.getMessage());
            }
        });
        writer.start();
        reading.await();
        // The pause lets the 2 MB write fill what the peer will take and block while it waits for
        // confirmations.
        Thread.sleep(500);
        m.cancel();
        // The blocked write must end with this IOException message instead of finishing.
        assertEquals("writer: Sending aborted.", next());
        cancelled.countDown();
        // Once released, the handler's reads must fail instead of reaching the end of the stream.
        assertEquals("aborted", next());
        assertUsable();
    }

    @Test
    public void cancelAtAnyPointOfALargeSendEndsThePeersReader() throws Exception {
        AtomicInteger started = new AtomicInteger();
        AtomicInteger ended = new AtomicInteger();
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            started.incrementAndGet();
            try {
                byte[] buf = new byte[4096];
                while (m.getInput().read(buf) != -1) {
                }
            } catch (IOException e) {
            }
            ended.incrementAndGet();
        }), new String[] {"huge"});
        h.service.registerMessageHandler(recorder, new String[] {"after"});
        // The cancel delay grows by 3 ms each round, from 5 ms in round 0 to 62 ms in round 19, so
        // it lands at different points of the send.
        for (int round = 0; round < 20; round++) {
            Message m = conn.createMessage("huge", false);
            Thread writer = new Thread(() -> {
                try {
                    m.getOutput().write(bytes(2 * 1024 * 1024));
                    m.send();
                } catch (IOException e) {
                    received.add(e.getMessage());
                }
            });
            writer.start();
            Thread.sleep(5 + 3 * round);
            m.cancel();
            writer.join();
            // If the writer finished before the cancel nothing was recorded; otherwise the only
            // entry must be the abort message.
            if (!received.isEmpty()) {
                assertEquals("Sending aborted.", next());
            }
        }
        // Waits up to 200 × 25 ms = 5 s for every handler that started to end, then requires that
        // none is left blocked.
        for (int i = 0; i < 200 && ended.get() < started.get(); i++) {
            Thread.sleep(25);
        }
        assertEquals(started.get(), ended.get());
        assertFalse(conn.isClosed());
        assertUsable();
    }

    @Test
    public void aFailedReplyToAChunkedRequestIsCancelled() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping any thread are collected in received; the previous handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> received.add(e));
        try {
            h.service.registerMessageHandler(new Handler((c, m, r) -> {
                m.getData();
                // The handler reads the whole 3000-byte request, begins a 10-byte reply and closes
                // the connection before the reply is flushed.
                r.beginMessage("reply").getOutput().write(bytes(10));
                c.close();
            }), new String[] {"closing"});
            Message m = conn.createMessage("closing", true);
            m.getOutput().write(bytes(3000));
            try {
                m.send();
                fail();
            } catch (IOException e) {
            }
            // The wait gives late exceptions time to surface; an empty queue means the failed
            // reply was dropped without escaping a thread.
            Thread.sleep(300);
            assertTrue(received.toString(), received.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
