/*
 * Tests how the endpoint finds and notifies handlers: handlers registered on the service by type
 * name, handlers registered as MessageHandler services with a MESSAGE_TYPE property, the control
 * handler that takes numeric type codes, close listeners and the remote side's registration
 * listeners. Sends go out on conn and results come back through received and next(). A sync
 * request to a type with no handler must fail with the fixed message that assertNoHandler checks.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.HandlerRegistrationListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;

public class HandlerTest extends LoopbackTest {

    /**
     * The message is sent without waiting for a reply, so its effect shows only in received.
     */
    private void sendAsync(String type, String data) throws IOException {
        Message m = conn.createMessage(type, false);
        m.setData(data);
        m.send();
    }

    /**
     * A sync send must fail with this exact message; any reply fails the test.
     */
    private void assertNoHandler(Message m) {
        try {
            conn.sendSync(m);
            fail("no handler, yet a reply");
        } catch (IOException e) {
            assertEquals("No message handler registered for the message type.", e.getMessage());
        }
    }

    @Test
    public void namedHandlersReceiveTheirTypesUntilUnregistered() throws Exception {
        h.service.registerMessageHandler(recorder, new String[] {"a", "b"});
        sendAsync("a", "1");
        assertEquals("a:1", next());
        sendAsync("b", "2");
        assertEquals("b:2", next());
        // Unregistering removes the recorder for both "a" and "b"; the empty queue shows the later
        // "a" request never reached it.
        h.service.unregisterMessageHandler(recorder);
        Message m = conn.createMessage("a", true);
        m.setData("3");
        assertNoHandler(m);
        assertTrue(received.isEmpty());
    }

    @Test
    public void chunkedSyncRequestWithoutHandlerFails() throws Exception {
        // 4000 bytes written through the stream make the request chunked, and the missing handler
        // must still be reported back to the sender.
        Message m = conn.createMessage("none", true);
        m.getOutput().write(bytes(4000));
        assertNoHandler(m);
    }

    @Test
    public void handlerServicesFollowTheirRegistration() throws Exception {
        Hashtable<String, Object> one = new Hashtable<>();
        one.put(MessageHandler.MESSAGE_TYPE, "s1");
        ServiceRegistration r1 = h.context.registerService(MessageHandler.class.getName(), recorder, one);
        Hashtable<String, Object> two = new Hashtable<>();
        // MESSAGE_TYPE may hold one string or a String array; each type in it gets mapped.
        two.put(MessageHandler.MESSAGE_TYPE, new String[] {"s2", "s3"});
        Handler other = new Handler((c, m, r) -> received.add("other " + m.getType()));
        ServiceRegistration r2 = h.context.registerService(MessageHandler.class.getName(), other, two);
        Handler untyped = new Handler((c, m, r) -> received.add("untyped"));
        // A service with no properties names no type, so getHandler finds nothing under "untyped".
        h.context.registerService(MessageHandler.class.getName(), untyped, null);

        sendAsync("s1", "x");
        assertEquals("s1:x", next());
        sendAsync("s3", "y");
        assertEquals("other s3", next());
        assertNull(h.endPoint.getHandler("untyped"));

        // Unregistering a service removes every type mapped from its property.
        r1.unregister();
        r2.unregister();
        assertNull(h.endPoint.getHandler("s1"));
        assertNull(h.endPoint.getHandler("s2"));
        assertNull(h.endPoint.getHandler("s3"));
    }

    @Test
    public void numericCodesGoToTheControlHandler() throws Exception {
        // Messages with a numeric code go to the control handler, which records code and data,
        // e.g. "7:ctl".
        h.service.registerControlHandler(new Handler((c, m, r) -> received.add(m.getTypeCode() + ":" + new String(m.getData()))));
        Message m = conn.createMessage(7, false);
        m.setData("ctl");
        m.send();
        assertEquals("7:ctl", next());

        // With no control handler set, the next code-7 message is not served and the test expects
        // the connection to close; it waits up to 200 × 25 ms = 5 s.
        h.service.registerControlHandler(null);
        m = conn.createMessage(7, false);
        m.setData("lost");
        m.send();
        for (int i = 0; i < 200 && !conn.isClosed(); i++) {
            Thread.sleep(25);
        }
        assertTrue(conn.isClosed());
    }

    /**
     * Marks a close "local" when the closed connection is conn itself and "remote" when it is the
     * accepting side.
     */
    class Closes extends Handler implements CloseListener {
        Closes() {
            super((c, m, r) -> { });
        }

        public void connectionClosed(Connection c, int code) {
            received.add(code + (c == conn ? " local" : " remote"));
        }
    }

    @Test
    public void closeListenersHearTheCloseCode() throws Exception {
        // Both instances hear both connections, giving four entries in no fixed order, so they are
        // sorted before comparing.
        h.service.registerControlHandler(new Closes());
        h.service.registerMessageHandler(new Closes(), new String[] {"t"});
        sendAsync("t", "open the accepted side");
        conn.close();
        String[] got = {(String) next(), (String) next(), (String) next(), (String) next()};
        java.util.Arrays.sort(got);
        assertArrayEquals(new String[] {CloseListener.USER_CLOSE + " local", CloseListener.USER_CLOSE + " local",
            CloseListener.OTHER_SIDE_USER_CLOSE + " remote", CloseListener.OTHER_SIDE_USER_CLOSE + " remote"}, got);

        // A connection reset is a system failure.
        Socket raw = new Socket("127.0.0.1", Integer.parseInt(conn.getPort()));
        // Length 2 followed by two bytes; the 200 ms sleep lets the endpoint take the raw socket
        // as a connection before it is reset.
        DataOutputStream out = new DataOutputStream(raw.getOutputStream());
        out.writeInt(2);
        out.write(new byte[] {(byte) 128, 0});
        out.flush();
        Thread.sleep(200);
        // SO_LINGER with a zero timeout makes close reset the TCP connection, which each listener
        // must report as a system failure.
        raw.setSoLinger(true, 0);
        raw.close();
        assertEquals(CloseListener.SYSTEM_FAILURE + " remote", next());
        assertEquals(CloseListener.SYSTEM_FAILURE + " remote", next());
    }

    @Test
    public void registrationListenersHearTheOtherSide() throws Exception {
        // The listener records the event kind and the message type; the 500 ms sleep lets the
        // listen request reach the other side before a handler is registered.
        HandlerRegistrationListener l = (type, messageType, sender) -> received.add(type + " " + messageType);
        conn.addHandlerRegistrationListener("r", l);
        Thread.sleep(500);
        h.service.registerMessageHandler(recorder, new String[] {"r"});
        assertEquals(HandlerRegistrationListener.MESSAGE_HANDLER_REGISTERED + " r", next());
        h.service.unregisterMessageHandler(recorder);
        assertEquals(HandlerRegistrationListener.MESSAGE_HANDLER_UNREGISTERED + " r", next());

        conn.removeHandlerRegistrationListener("r", l);
        // After removal, registering "r" again must bring no event within the next 500 ms.
        Thread.sleep(500);
        h.service.registerMessageHandler(recorder, new String[] {"r"});
        Thread.sleep(500);
        assertTrue(received.isEmpty());
    }
}
