package com.zalnoren.mprm;

import static org.junit.Assert.*;

import org.junit.Test;

import com.zalnoren.mprm.net.message.*;

public class SmokeTest {
    @Test
    public void syncEcho() throws Exception {
        Harness h = new Harness();
        try {
            h.service.registerMessageHandler(new MessageHandler() {
                public void processMessage(Connection c, Message m, Packet r) {
                    try {
                    Message reply = r.beginMessage("echo");
                    reply.getOutput().write(m.getData());
                    r.flushMessages();
                    } catch (Exception e) { throw new RuntimeException(e); }
                }
                public void openChannel(Connection c, Channel ch) {}
            }, new String[] {"echo"});
            Binding b = h.service.bind("socket://:0");
            Connection c = h.service.openConnection(b.getClientURL("127.0.0.1"));
            Message m = c.createMessage("echo", true);
            m.getOutput().write("hello".getBytes());
            Message r = c.sendSync(m);
            assertEquals("hello", new String(r.getData()));
        } finally {
            h.stop();
        }
    }
}
