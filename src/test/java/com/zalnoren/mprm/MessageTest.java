/*
 * Exercises message traffic over the loopback connection that LoopbackTest opens. Handlers are
 * registered on the service for given type names, and each one pushes what it sees into the shared
 * received queue. Each test sends from conn and then takes entries off that queue in order with
 * next(). The assertions therefore rely on arrival order, and a handler that adds two entries per
 * message must be read in pairs. The tests cover asynchronous and synchronous sends, packets of
 * several messages, stream sends, reading while data arrives, cancelling, replies written from
 * another thread, and writing a single Message to a data stream and reading it back.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

public class MessageTest extends LoopbackTest {

    /** Records type and the whole data of each message. */
    private final Handler bytesRecorder = new Handler((c, m, r) -> {
        received.add(m.getType());
        received.add(m.getData());
    });

    @Test
    public void asyncMessagesArriveIntact() throws Exception {
        // Only these three names are routed to bytesRecorder; the message created with code 42 at
        // the end of this test is expected at the control handler registered next.
        h.service.registerMessageHandler(bytesRecorder, new String[] {"small", "large", "empty"});
        // The control handler records the numeric code and the data, so the coded message shows up
        // as "42:coded".
        h.service.registerControlHandler(new Handler((c, m, r) -> received.add(m.getTypeCode() + ":" + new String(m.getData()))));
        Message m = conn.createMessage("small", false);
        m.getOutput().write("hello".getBytes());
        m.send();
        assertEquals("small", next());
        assertArrayEquals("hello".getBytes(), (byte[]) next());

        // One write() of a few MB from a thread with a small stack.
        byte[] large = bytes(8 * 1024 * 1024);
        Message largeMessage = conn.createMessage("large", false);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The fourth argument asks for a stack of 256 << 10 = 262144 bytes; catching Throwable
        // means even a StackOverflowError during the 8 MB write ends up in failure instead of
        // being lost on the thread.
        Thread writer = new Thread(null, () -> {
            try {
                largeMessage.getOutput().write(large);
                largeMessage.send();
            } catch (Throwable e) {
                failure.set(e);
            }
        }, "writer", 256 << 10);
        writer.start();
        // join comes before the null check so that failure holds whatever the writer threw.
        writer.join();
        assertNull(failure.get());
        assertEquals("large", next());
        assertArrayEquals(large, (byte[]) next());

        // A message sent with no data still arrives, as a zero-length array.
        conn.createMessage("empty", false).send();
        assertEquals("empty", next());
        assertArrayEquals(new byte[0], (byte[]) next());

        // A numeric type code instead of a name, with data set from a String.
        m = conn.createMessage(42, false);
        m.setData("coded");
        m.send();
        assertEquals("42:coded", next());
    }

    @Test
    public void syncMessagesReturnTheReply() throws Exception {
        h.service.registerMessageHandler(echo, new String[] {"echo"});
        // The sync flag makes send() wait for the echo handler's reply and return it.
        Message m = conn.createMessage("echo", true);
        m.setData("ping");
        Message reply = m.send();
        assertEquals("echo", reply.getType());
        assertEquals("ping", reply.getDataAsString());
        // After part of a reply was read, only the rest is given.
        m = conn.createMessage("echo", true);
        m.setData("ping");
        reply = m.send();
        // read() returns the first byte 'p' as an int; getDataAsString then gives only the unread
        // rest.
        assertEquals('p', reply.getInput().read());
        assertEquals("ing", reply.getDataAsString());

        // 50 * 1024 = 51200 bytes; sendSync on the connection is the other way to send a sync
        // message and also returns the reply.
        byte[] large = bytes(50 * 1024);
        m = conn.createMessage("echo", true);
        m.getOutput().write(large);
        assertArrayEquals(large, conn.sendSync(m).getData());

        // sendSync refuses a message created with the sync flag false, throwing IOException with
        // exactly this text.
        try {
            conn.sendSync(conn.createMessage("echo", false));
            fail();
        } catch (IOException e) {
            assertEquals("Only messages created with sync flag can be sent synchronously.", e.getMessage());
        }
    }

    @Test
    public void aReplyOfSeveralMessagesGivesTheFirstAndDispatchesTheRest() throws Exception {
        // Writes two reply messages: "first" with no data, then "rest" carrying the request's
        // data.
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            r.beginMessage("first");
            r.beginMessage("rest").getOutput().write(m.getData());
        }), new String[] {"two"});
        h.service.registerMessageHandler(recorder, new String[] {"rest"});
        Message m = conn.createMessage("two", true);
        m.setData("tail");
        // sendSync returns only the first reply; the second is dispatched as an incoming message
        // to the handler for "rest", which is recorder, hence "rest:tail".
        Message first = conn.sendSync(m);
        assertEquals("first", first.getType());
        assertEquals(0, first.getData().length);
        assertEquals("rest:tail", next());
    }

    @Test
    public void plainMessagesAreSentByTheConnection() throws Exception {
        h.service.registerMessageHandler(echo, new String[] {"plain"});
        h.service.registerMessageHandler(recorder, new String[] {"async"});
        // Messages built with the constructor rather than created by conn can still be sent
        // through conn.send and conn.sendSync.
        conn.send(new Message("async", "one".getBytes()));
        assertEquals("async:one", next());
        Message reply = conn.sendSync(new Message("plain", "two".getBytes()));
        assertEquals("two", new String(reply.getData()));
    }

    @Test
    public void aStreamIsSentWhole() throws Exception {
        h.service.registerMessageHandler(bytesRecorder, new String[] {"stream"});
        // 30 * 1024 + 7 = 30727 bytes, so the data does not end on a 1024-byte boundary.
        byte[] data = bytes(30 * 1024 + 7);
        Message m = conn.createMessage("stream", false);
        AtomicBoolean closed = new AtomicBoolean();
        // The subclass only records that close() was called; the send of the stream is expected to
        // close it after the last byte.
        m.send(new ByteArrayInputStream(data) {
            public void close() {
                closed.set(true);
            }
        });
        assertEquals("stream", next());
        assertArrayEquals(data, (byte[]) next());
        // The stream outlasts the window of unconfirmed chunks, so it ends later; it is closed.
        assertTrue(closed.get());
    }

    @Test
    public void packetsCarrySeveralMessagesAndReplies() throws Exception {
        // Records each request and writes one reply named "re-" plus its type with the same data,
        // so a packet of three requests gets a reply packet of three.
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            byte[] data = m.getData();
            received.add(m.getType() + ":" + new String(data));
            r.beginMessage("re-" + m.getType()).getOutput().write(data);
        }), new String[] {"p1", "p2", "p3"});
        // true makes the packet synchronous; messages are indexed from 0 in the order they were
        // begun, so getMessage(1) is the "p2" message.
        Packet p = conn.createPacket(true);
        p.beginMessage("p1").getOutput().write("a".getBytes());
        Message second = p.beginMessage("p2");
        second.getOutput().write("b".getBytes());
        assertSame(second, p.getMessage(1));
        // addMessage appends a message built elsewhere, making three in the packet.
        p.addMessage(new Message("p3", "c".getBytes()));
        assertEquals(3, p.getSize());
        // sendSync on a packet returns the reply packet, and the requests are handled in the order
        // p1, p2, p3.
        Packet reply = conn.sendSync(p);
        assertEquals("p1:a", next());
        assertEquals("p2:b", next());
        assertEquals("p3:c", next());
        StringBuilder got = new StringBuilder();
        // The replies come back in request order; the trailing space in the expected string comes
        // from the append after each one.
        while (reply.hasMoreMessages()) {
            Message r = reply.getNextMessage();
            got.append(r.getType()).append('=').append(new String(r.getData())).append(' ');
        }
        assertEquals("re-p1=a re-p2=b re-p3=c ", got.toString());
        // Index 3 is past the last of the three replies, so getMessage returns null rather than
        // throwing.
        assertNull(reply.getMessage(3));

        // A reply of one message keeps its whole data.
        p = conn.createPacket(true);
        p.beginMessage("p1").getOutput().write("valone".getBytes());
        // sendPacket on a sync packet also returns the reply packet.
        reply = p.sendPacket();
        assertEquals("p1:valone", next());
        Message only = reply.getNextMessage();
        assertEquals("valone", only.getDataAsString());
        assertFalse(reply.hasMoreMessages());

        // Asynchronous packets, flushed in parts.
        Packet async = conn.createPacket();
        async.beginMessage("p1").getOutput().write("x".getBytes());
        async.flushMessages();
        // The control handler is registered after the first flush but before the rest is sent; the
        // expected order p1, code 9, p2 shows the parts arrive in the order they were written.
        h.service.registerControlHandler(new Handler((c, m, r) -> received.add("code " + m.getTypeCode())));
        // A coded message with no data, handled by the control handler.
        async.beginMessage(9);
        async.beginMessage("p2").getOutput().write("y".getBytes());
        conn.send(async);
        assertEquals("p1:x", next());
        assertEquals("code 9", next());
        assertEquals("p2:y", next());
    }

    @Test
    public void largeMessagesAreReadWhileTheyArrive() throws Exception {
        // 100 * 1024 = 102400 bytes, handled in three different ways below.
        byte[] data = bytes(100 * 1024);
        // readFully on the message input blocks until all data.length bytes have been read.
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            byte[] got = new byte[data.length];
            m.getInput().readFully(got);
            received.add(got);
        }), new String[] {"read"});
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            AtomicBoolean done = new AtomicBoolean();
            // The listener can be called several times as data comes in; each call copies only
            // what is readable without blocking, and done ensures the full array is added to
            // received once even if a later call also sees the full size.
            m.addMessageReaderListener(message -> {
                try {
                    readAvailable(message.getInput(), got);
                    if (got.size() == data.length && !done.getAndSet(true)) {
                        received.add(got.toByteArray());
                    }
                } catch (IOException e) {
                    received.add(e);
                }
            });
        }), new String[] {"listen"});
        // Reads one byte, then cancels the rest; the "after" message below checks the connection
        // still delivers afterwards.
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            received.add(m.getInput().read());
            m.cancel();
        }), new String[] {"cancel"});
        h.service.registerMessageHandler(recorder, new String[] {"after"});

        for (String type : new String[] {"read", "listen"}) {
            Message m = conn.createMessage(type, false);
            m.getOutput().write(data);
            m.send();
            assertArrayEquals(type, data, (byte[]) next());
        }
        Message m = conn.createMessage("cancel", false);
        m.getOutput().write(data);
        m.send();
        // read() returns 0 to 255, so the expected byte is masked with 0xff to match; here bytes()
        // gives data[0] = 0 * 31 + 0 / 251 = 0.
        assertEquals(data[0] & 0xff, next());
        m = conn.createMessage("after", false);
        m.setData("still usable");
        m.send();
        assertEquals("after:still usable", next());
    }

    @Test
    public void aReplyMayBeWrittenLaterFromAnotherThread() throws Exception {
        h.service.registerMessageHandler(new Handler((c, m, r) -> {
            // switchToAsyncProcessing lets the handler return before any reply is written; r is
            // kept by the new thread, which writes the reply after 100 ms and sends it with
            // flushMessages, and only then does the caller's send() return it.
            r.switchToAsyncProcessing();
            String data = new String(m.getData());
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    r.beginMessage("later").getOutput().write(("async " + data).getBytes());
                    r.flushMessages();
                } catch (Exception e) {
                    received.add(e);
                }
            }).start();
        }), new String[] {"async"});
        Message m = conn.createMessage("async", true);
        m.setData("reply");
        Message reply = m.send();
        assertEquals("later", reply.getType());
        assertEquals("async reply", new String(reply.getData()));
    }

    @Test
    public void messagesRoundTripThroughStreams() throws Exception {
        // Message.write and read work directly on data streams, with no connection involved.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new Message("named", "data".getBytes()).write(out);
        new Message(12, "coded").write(out);
        // Data over 65535 bytes does not fit the two-byte length: nothing is written.
        try {
            // 0x10000 = 65536 bytes, one more than the 65535 a two-byte length holds, so write
            // throws IOException.
            new Message(1, new byte[0x10000]).write(out);
            fail();
        } catch (IOException e) {
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Message named = new Message();
        named.read(in);
        Message coded = new Message();
        coded.read(in);
        assertEquals("named", named.getType());
        // A message read back with a name reports EXT_TYPE_CODE as its code.
        assertEquals(Message.EXT_TYPE_CODE, named.getTypeCode());
        assertEquals("data", named.getDataAsString());
        assertEquals(12, coded.getTypeCode());
        assertEquals("coded", coded.getDataAsString());
        // -1 shows the stream holds exactly the two messages, so the refused write added no bytes.
        assertEquals(-1, in.read());
        // A message made with only a code reads back through getInput what was written through
        // getOutput, here the int 7.
        Message written = new Message(3);
        written.getOutput().writeInt(7);
        assertEquals(7, written.getInput().readInt());
    }
}
