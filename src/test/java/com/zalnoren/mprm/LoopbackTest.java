package com.zalnoren.mprm;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

/**
 * Base of the tests that need the service: a harness, a binding on a free port and a connection
 * to it over loopback. Handlers run their body and record what they received.
 */
public abstract class LoopbackTest {
    protected Harness h;
    protected Binding binding;
    protected Connection conn;
    protected final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    public interface Body {
        void run(Connection c, Message m, Packet reply) throws Exception;
    }

    /** A handler that runs body; a failure in it is recorded in received. */
    public class Handler implements MessageHandler {
        final Body body;

        public Handler(Body body) {
            this.body = body;
        }

        public void processMessage(Connection c, Message m, Packet reply) {
            try {
                body.run(c, m, reply);
            } catch (Throwable e) {
                received.add(e);
            }
        }

        public void openChannel(Connection c, Channel ch) {
        }
    }

    /** Records "type:data" of each message. */
    protected final Handler recorder = new Handler((c, m, r) -> received.add(m.getType() + ":" + new String(m.getData())));

    /** Replies with one message of the same type and data. */
    protected final Handler echo = new Handler((c, m, r) -> {
        Message reply = r.beginMessage(m.getType());
        reply.getOutput().write(m.getData());
    });

    @Before
    public void startService() throws Exception {
        h = new Harness();
        binding = h.service.bind("socket://:0");
        conn = h.service.openConnection(binding.getClientURL("127.0.0.1"));
    }

    @After
    public void stopService() throws Exception {
        h.stop();
    }

    protected Object next() throws InterruptedException {
        Object o = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing received", o);
        return o;
    }

    /** Copies what can be read without blocking. */
    protected static void readAvailable(InputStream in, ByteArrayOutputStream to) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while (in.available() > 0 && (n = in.read(buf)) > 0) {
            to.write(buf, 0, n);
        }
    }

    protected static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + i / 251);
        }
        return b;
    }

    protected static String text(int n) {
        char[] c = new char[n];
        Arrays.fill(c, 'x');
        for (int i = 0; i < n; i += 97) {
            c[i] = (char) ('a' + i % 26);
        }
        return new String(c);
    }
}
