/*
 * Runs an embedded OSGi framework, taken from the first FrameworkFactory the ServiceLoader finds,
 * in a fresh temporary storage directory. It installs and starts the log, configuration admin and
 * Equinox util and io bundles, then starts the endpoint and socket transport activators directly
 * and looks up the CommunicationService that tests use. stop shuts down the endpoint and then the
 * framework.
 */
package com.zalnoren.mprm;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.zalnoren.mprm.net.impl.message.EndPointImpl;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.stubs.socket.Activator;

/**
 * An embedded Felix with the runtime bundles, the message bundle's activator and the socket
 * transport's activator started on the framework's context.
 */
public class Harness {
    public final Framework framework;
    public final BundleContext context;
    public final EndPointImpl endPoint = new EndPointImpl();
    public final Activator transport = new Activator();
    public final CommunicationService service;

    public Harness() throws Exception {
        Map<String, String> config = new HashMap<>();
        // A new temporary directory per harness, cleaned on first init, means no bundles are left
        // over from earlier runs.
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Level 1 keeps the framework's own messages to errors.
        config.put("felix.log.level", "1");
        // The log service passes debug entries too; the bundle decides what it logs.
        config.put("org.osgi.service.log.admin.loglevel", "DEBUG");
        // These packages come from the class path, so the installed bundles and the directly
        // started activators share the same classes.
        config.put("org.osgi.framework.system.packages.extra",
                "javax.microedition.io,org.osgi.service.io;version=1.0,org.osgi.service.log;version=1.5");
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // Each jar is looked up by bundle name in the mprm.bundles directory, by default
        // target/run/bundle.
        File dir = new File(System.getProperty("mprm.bundles", "target/run/bundle"));
        for (String name : new String[] {"org.apache.felix.log", "org.apache.felix.configadmin",
                "org.eclipse.equinox.util", "org.eclipse.equinox.io"}) {
            context.installBundle(new File(dir, name + ".jar").toURI().toString()).start();
        }
        // The runtime bundles start first, so the log and io services already exist when the
        // activators start.
        endPoint.start(context);
        transport.start(context);
        service = (CommunicationService) context.getService(
                context.getServiceReference(CommunicationService.class.getName()));
    }

    /**
     * The endpoint is stopped only while a CommunicationService is still registered; then the
     * framework gets up to 10 s to stop.
     */
    public void stop() throws Exception {
        ServiceReference ref = context.getServiceReference(CommunicationService.class.getName());
        if (ref != null) {
            endPoint.stop(context);
        }
        framework.stop();
        framework.waitForStop(10000);
    }
}
