/*
 * Stand-in for the maker's transports, which are not to be had: a small socket transport bundle.
 */
package com.zalnoren.mprm.stubs.socket;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectionFactory;

/**
 * Registers the socket transport's ConnectionFactory for the "socket" scheme.
 */
public class Activator implements BundleActivator {

	private ServiceRegistration reg;

	public void start(BundleContext bc) throws Exception {
		Hashtable props = new Hashtable();
		props.put(ConnectionFactory.IO_SCHEME, new String[] {SocketConnection.SCHEME});
		reg = bc.registerService(ConnectionFactory.class.getName(), new SocketConnectionFactory(bc), props);
	}

	public void stop(BundleContext bc) {
		reg.unregister();
	}
}
