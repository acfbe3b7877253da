/*
 * Checks behaviour at the level of the service, using the loopback binding and connection that
 * LoopbackTest sets up in the harness. The tests cover the service registration and what stopping
 * or closing the service takes down, and how bindings are looked up and reused. They also cover
 * opening and reusing connections and the errors that can occur, replacing a host from system
 * properties, and the properties a connection reports. Services registered in the harness context
 * are exercised too: an accept authority, a thread pool manager, and the package wiring of a
 * bundle that imports the pool package. Several tests find a free port by opening a ServerSocket
 * on port 0 and closing it again.
 */
package com.zalnoren.mprm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.OpenConnectionException;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.net.transport.AcceptTransportConnectionAuthority;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.util.threadpool.ThreadPoolManager;

public class ServiceTest extends LoopbackTest {

    /**
     * Polls every 25 ms at most 200 times, about 5 seconds, because a connection refused by the
     * other side closes some time after openConnection returns; the final assert fails if it is
     * still open.
     */
    private void waitClosed(Connection c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.isClosed(); i++) {
            Thread.sleep(25);
        }
        assertTrue(c.isClosed());
    }

    @Test
    public void stopUnregistersTheServiceAndClosesAll() throws Exception {
        // Stopping the end point with the harness context removes the CommunicationService
        // registration, closes the live connection and drops the socket binding.
        assertNotNull(h.context.getServiceReference(CommunicationService.class.getName()));
        h.endPoint.stop(h.context);
        assertNull(h.context.getServiceReference(CommunicationService.class.getName()));
        assertTrue(conn.isClosed());
        assertNull(h.service.getBinding("socket"));
    }

    @Test
    public void bindReusesTheLiveBindingAndRefusesUnknownSchemes() throws Exception {
        // Port 0 lets the system pick a free port, and the probe is closed so that bind can take
        // it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        Binding b = h.service.bind("socket://:" + port);
        // Binding the same URL while the first binding is open returns that binding; after it is
        // closed a new one is made.
        assertSame(b, h.service.bind("socket://:" + port));
        b.close();
        assertNotSame(b, h.service.bind("socket://:" + port));
        try {
            // An unknown scheme throws TransportUnavailableException.
            h.service.bind("nosuch://:1");
            fail();
        } catch (TransportUnavailableException e) {
        }
    }

    @Test
    public void bindingIsFoundByTypeUntilClosed() throws Exception {
        assertSame(binding, h.service.getBinding("socket"));
        // Bindings are looked up by transport type; unknown and empty types give null.
        assertNull(h.service.getBinding("nosuch"));
        assertNull(h.service.getBinding(""));
        String url = binding.getClientURL("127.0.0.1");
        assertTrue(url, url.matches("socket://127\\.0\\.0\\.1:\\d+"));
        binding.close();
        assertNull(h.service.getBinding("socket"));
        try {
            // Once the binding is closed nothing listens on the port, so connecting fails with an
            // IOException.
            h.service.openConnection(url);
            fail("still listening");
        } catch (IOException e) {
        }
    }

    @Test
    public void openConnectionErrors() throws Exception {
        h.service.registerMessageHandler(echo, new String[] {"t"});
        // A sync round trip first shows the connection works before the error cases are tried.
        Message m = conn.createMessage("t", true);
        m.setData("up");
        assertEquals("up", new String(conn.sendSync(m).getData()));
        try {
            h.service.openConnection("nosuch://127.0.0.1:1");
            fail();
        } catch (TransportUnavailableException e) {
        }
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        try {
            // A known scheme at a closed port fails with an IOException that is not
            // TransportUnavailableException, so a missing transport can be told apart from a
            // failed connect.
            h.service.openConnection("socket://127.0.0.1:" + port);
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof TransportUnavailableException);
        }
    }

    @Test
    public void natSubstitutesTheHost() throws Exception {
        System.setProperty("test.nat.host1", "mprm-test-host");
        System.setProperty("test.nat.host1.use", "127.0.0.1");
        try {
            // The greedy ".*:" removes everything up to the last colon, leaving only the port; the
            // host "x" plays no part.
            String port = binding.getClientURL("x").replaceAll(".*:", "");
            Connection c = h.service.openConnection("socket://mprm-test-host:" + port);
            assertEquals("127.0.0.1", c.getAddress());
            assertEquals("socket://127.0.0.1:" + port, c.getURL());
        } finally {
            System.clearProperty("test.nat.host1");
            System.clearProperty("test.nat.host1.use");
        }
    }

    @Test
    public void getConnectionReusesTheOpenConnection() throws Exception {
        String url = binding.getClientURL("127.0.0.1");
        // getConnection returns the open connection for the URL; after it is closed a new one is
        // opened, and that one is then reused.
        assertSame(conn, h.service.getConnection(url));
        conn.close();
        Connection again = h.service.getConnection(url);
        assertNotSame(conn, again);
        assertFalse(again.isClosed());
        assertSame(again, h.service.getConnection(url));
    }

    @Test
    public void closeClosesBindingsAndConnections() throws Exception {
        h.service.registerMessageHandler(echo, new String[] {"t"});
        Message m = conn.createMessage("t", true);
        m.setData("x");
        conn.sendSync(m);
        // close() on the service closes the connection and the binding, so the port no longer
        // accepts connections.
        h.service.close();
        assertTrue(conn.isClosed());
        assertNull(h.service.getBinding("socket"));
        try {
            h.service.openConnection(binding.getClientURL("127.0.0.1"));
            fail("still listening");
        } catch (IOException e) {
        }
    }

    @Test
    public void connectionFacts() throws Exception {
        String url = binding.getClientURL("127.0.0.1");
        // The port is the text after the last colon; getPort returns it as a String.
        String port = url.replaceAll(".*:", "");
        assertEquals(url, conn.getURL());
        assertEquals("127.0.0.1", conn.getAddress());
        assertEquals(port, conn.getPort());
        assertEquals("socket", conn.getTransportType());
        // The "url" property equals the connection URL; an unknown name gives null.
        assertEquals(url, conn.getConnectionProperty("url"));
        assertNull(conn.getConnectionProperty("nosuch"));
        Object context = new Object();
        conn.setConnectionContext(context);
        assertSame(context, conn.getConnectionContext());
        assertFalse(conn.isClosed());

        h.service.registerMessageHandler(echo, new String[] {"t"});
        // Taken before the send, so the later check shows the last usage time was updated by the
        // round trip.
        long before = System.currentTimeMillis();
        Message m = conn.createMessage("t", true);
        m.setData("x");
        conn.sendSync(m);
        assertTrue(conn.getLastUsageTimestamp() >= before);
        conn.close();
        assertTrue(conn.isClosed());
    }

    @Test
    public void acceptAuthorityIsAskedAndMayRefuse() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The authority registered in the harness context is asked about each accepted connection:
        // it lets the first through and throws for the second and later ones. The null registers
        // it with no properties.
        h.context.registerService(AcceptTransportConnectionAuthority.class.getName(),
                new AcceptTransportConnectionAuthority() {
                    public void acceptConnection(TransportConnection c) throws OpenConnectionException {
                        if (asked.incrementAndGet() > 1) {
                            throw new OpenConnectionException("refused");
                        }
                    }
                }, null);
        h.service.registerMessageHandler(echo, new String[] {"t"});
        String url = binding.getClientURL("127.0.0.1");
        Connection first = h.service.openConnection(url);
        Message m = first.createMessage("t", true);
        m.setData("in");
        assertEquals("in", new String(first.sendSync(m).getData()));

        // openConnection returns even though the accepting side refuses; the refusal only shows
        // when the connection closes, hence waitClosed, and the count of 2 proves the authority
        // ran for both.
        Connection second = h.service.openConnection(url);
        waitClosed(second);
        assertEquals(2, asked.get());
    }

    @Test
    public void threadPoolServiceRunsTheJobs() throws Exception {
        AtomicInteger jobs = new AtomicInteger();
        // With a ThreadPoolManager registered, the service is expected to run its jobs through it;
        // this one counts each job and starts a plain thread for it.
        h.context.registerService(ThreadPoolManager.class.getName(), new ThreadPoolManager() {
            public void execute(Runnable job, String name) {
                jobs.incrementAndGet();
                new Thread(job, name).start();
            }
        }, new Hashtable<String, Object>());
        h.service.registerMessageHandler(recorder, new String[] {"t"});
        Message m = conn.createMessage("t", false);
        m.setData("pooled");
        m.send();
        assertEquals("t:pooled", next());
        // A count above zero shows delivery of the message went through the registered pool.
        assertTrue(jobs.get() > 0);
    }

    @Test
    public void poolBundleGetsThreadPoolManagerFromTheMessageBundle() throws Exception {
        // The message bundle as its manifest builds it, not started.
        Bundle message = h.context.installBundle("reference:" + new File("target/classes").toURI());
        // A bundle holding only a manifest: symbolic name pool, importing
        // com.zalnoren.util.threadpool, written by JarOutputStream with no entries.
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.putValue("Manifest-Version", "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", "pool");
        a.putValue("Import-Package", "com.zalnoren.util.threadpool");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, mf).close();
        Bundle pool = h.context.installBundle("pool", new ByteArrayInputStream(jar.toByteArray()));
        // resolveBundles returns true only if the import is satisfied; the first required wire's
        // provider must be the bundle installed from target/classes, which shows that bundle
        // exports the package.
        assertTrue(h.framework.adapt(FrameworkWiring.class).resolveBundles(Collections.singleton(pool)));
        assertSame(message, pool.adapt(BundleWiring.class).getRequiredWires(null).get(0).getProvider().getBundle());
    }
}
