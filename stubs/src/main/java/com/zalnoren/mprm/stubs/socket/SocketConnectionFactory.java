/*
 * Stand-in for the maker's transports, which are not to be had: a small socket transport bundle.
 */
package com.zalnoren.mprm.stubs.socket;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.osgi.framework.BundleContext;
import org.osgi.service.io.ConnectionFactory;

import com.zalnoren.mprm.net.transport.URLParser;

/**
 * Opens "socket://:PORT" as a listening binding and "socket://HOST:PORT" as a connection.
 */
public class SocketConnectionFactory implements ConnectionFactory {

	private BundleContext bc;

	public SocketConnectionFactory(BundleContext bc) {
		this.bc = bc;
	}

	public Connection createConnection(String url, int mode, boolean timeouts) throws IOException {
		String host = URLParser.getHost(url);
		int port = URLParser.getIntPort(url, 0);
		if (host == null || host.length() == 0) {
			return new SocketBinding(bc, port);
		}
		return new SocketConnection(host, port, url);
	}
}
