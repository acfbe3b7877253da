/*
 * Tests channels over a loopback connection. A ChannelHandler registered for a channel name puts
 * each channel the accepting side opens into opened, and accepted() takes it from there, so one
 * test holds both ends. The tests cover data in both directions, refusal when no handler has the
 * name, close releasing a blocked reader, a listener that receives data sent before it was set and
 * then the close, and a writer that finishes without a reader.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.ChannelCloseListener;
import com.zalnoren.mprm.net.message.ChannelDataListener;
import com.zalnoren.mprm.net.message.Connection;

public class ChannelTest extends LoopbackTest {

    /** The channels the other side opened. */
    private final BlockingQueue<Channel> opened = new LinkedBlockingQueue<>();

    /**
     * Its processMessage does nothing; openChannel passes the channel to the test instead of
     * closing it.
     */
    private class ChannelHandler extends Handler {
        ChannelHandler() {
            super((c, m, r) -> { });
        }

        public void openChannel(Connection c, Channel ch) {
            opened.add(ch);
        }
    }

    private Channel accepted() throws InterruptedException {
        // Waits at most 10 s; a null result fails the test with "no channel opened".
        Channel ch = opened.poll(10, TimeUnit.SECONDS);
        assertNotNull("no channel opened", ch);
        return ch;
    }

    /**
     * Returns only at end of stream, so the other end must close or end its output first.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void channelsCarryDataBothWays() throws Exception {
        h.service.registerMessageHandler(new ChannelHandler(), new String[] {"pipe"});
        Channel mine = conn.createChannel("pipe");
        Channel theirs = accepted();
        assertEquals("pipe", mine.getName());
        assertEquals("pipe", theirs.getName());

        mine.getOutputStream().write("hi".getBytes());
        // The flush sends the two bytes; readFully blocks until both have arrived.
        mine.getOutputStream().flush();
        byte[] two = new byte[2];
        new DataInputStream(theirs.getInputStream()).readFully(two);
        assertEquals("hi", new String(two));

        byte[] large = bytes(200 * 1024);
        // The 200 KB writer runs on its own thread so that this thread can read at the same time;
        // readAll returning means writeStream ended the stream it sent.
        Thread writer = new Thread(() -> {
            try {
                theirs.writeStream(new ByteArrayInputStream(large));
            } catch (IOException e) {
                received.add(e);
            }
        });
        writer.start();
        assertArrayEquals(large, readAll(mine.getInputStream()));

        byte[] up = bytes(70 * 1024);
        mine.getOutputStream().write(up);
        // Closing mine ends theirs' input, and the 70 KB written just before must still arrive
        // whole.
        mine.close();
        assertArrayEquals(up, readAll(theirs.getInputStream()));
        // Empty means the writer thread raised no IOException.
        assertTrue(received.isEmpty());
    }

    @Test
    public void aNameWithoutHandlerIsRefused() throws Exception {
        try {
            conn.createChannel("nobody");
            fail();
        } catch (IOException e) {
            assertEquals("There is no message handler for nobody", e.getMessage());
        }
    }

    @Test
    public void closeUnblocksLocalReaders() throws Exception {
        h.service.registerMessageHandler(new ChannelHandler(), new String[] {"idle"});
        Channel mine = conn.createChannel("idle");
        accepted();
        // No data is ever sent, so the read blocks; the 300 ms sleep lets it block before close.
        Thread reader = new Thread(() -> {
            try {
                received.add("read " + mine.getInputStream().read());
            } catch (IOException e) {
                received.add("unblocked");
            }
        });
        reader.start();
        Thread.sleep(300);
        mine.close();
        // A read returning -1 would record "read -1" instead; close must make the blocked read
        // throw.
        assertEquals("unblocked", next());
    }

    /**
     * Copies each batch of available bytes into got and records the close; it is set only as the
     * data listener, yet the test expects it to hear the close too.
     */
    class Listener implements ChannelDataListener, ChannelCloseListener {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        public void dataAvailable(Channel ch) {
            try {
                readAvailable(ch.getInputStream(), got);
            } catch (IOException e) {
                received.add(e);
            }
        }

        public void channelClosed(Channel ch) {
            received.add("closed");
        }
    }

    @Test
    public void listenersHearDataThatCameBeforeThemAndTheClose() throws Exception {
        Listener listener = new Listener();
        h.service.registerMessageHandler(new ChannelHandler() {
            public void openChannel(Connection c, Channel ch) {
                try {
                    // Setting the listener 300 ms after the open leaves "early data" already
                    // waiting in the channel.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                ch.setChannelDataListener(listener);
            }
        }, new String[] {"early"});
        Channel mine = conn.createChannel("early");
        mine.getOutputStream().write("early data".getBytes());
        mine.getOutputStream().flush();
        // The second write comes well after the listener is set, so it is delivered live, unlike
        // the first.
        Thread.sleep(600);
        mine.getOutputStream().write(" and more".getBytes());
        mine.close();
        assertEquals("closed", next());
        // The close is heard inside the last read, before its bytes are handed over.
        for (int i = 0; i < 100 && listener.got.size() < 19; i++) {
            Thread.sleep(20);
        }
        // 19 is the length of "early data" (10) plus " and more" (9); the loop above waits up to
        // 100 × 20 ms = 2 s for all of it.
        assertEquals("early data and more", listener.got.toString());
    }

    @Test
    public void aSenderNeedNotWaitForTheReader() throws Exception {
        h.service.registerMessageHandler(new ChannelHandler(), new String[] {"bulk"});
        Channel mine = conn.createChannel("bulk");
        Channel theirs = accepted();
        // Nothing reads theirs until "written" is seen, so the 300 KB write and flush must return
        // while the peer has not read any of it.
        byte[] data = bytes(300 * 1024);
        Thread writer = new Thread(() -> {
            try {
                mine.getOutputStream().write(data);
                mine.getOutputStream().flush();
                received.add("written");
            } catch (IOException e) {
                received.add(e);
            }
        });
        writer.start();
        assertEquals("written", next());
        mine.close();
        assertArrayEquals(data, readAll(theirs.getInputStream()));
    }
}
