/*
 * Stand-in for the maker's transports, which are not to be had: a small socket transport bundle.
 */
package com.zalnoren.mprm.stubs.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import com.zalnoren.mprm.net.message.OpenConnectionException;
import com.zalnoren.mprm.net.transport.AcceptTransportConnectionAuthority;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportListener;

/**
 * Listens on a port; each accepted socket becomes a {@link SocketConnection} with the binding's
 * listener, once the accept authority, if one is registered, lets it in.
 */
public class SocketBinding implements TransportBinding, Runnable {

	private BundleContext bc;
	private ServerSocket server;
	private TransportListener listener;
	private Thread acceptor;

	public SocketBinding(BundleContext bc, int port) throws IOException {
		this.bc = bc;
		server = new ServerSocket(port);
	}

	public void setup(TransportListener listener) throws IOException {
		this.listener = listener;
		acceptor = new Thread(this, "socket binding " + getPort());
		acceptor.start();
	}

	public void run() {
		while (!server.isClosed()) {
			Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			try {
				SocketConnection conn = new SocketConnection(socket);
				if (accept(conn)) {
					conn.setup(listener);
				}
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	private boolean accept(SocketConnection conn) throws IOException {
		ServiceReference ref = bc.getServiceReference(AcceptTransportConnectionAuthority.class.getName());
		AcceptTransportConnectionAuthority authority = ref == null ? null : (AcceptTransportConnectionAuthority) bc.getService(ref);
		if (authority == null) {
			return true;
		}
		try {
			authority.acceptConnection(conn);
			return true;
		} catch (OpenConnectionException e) {
			conn.close();
			return false;
		} finally {
			bc.ungetService(ref);
		}
	}

	public String getClientURL(String interf) {
		try {
			String host = interf != null ? interf : InetAddress.getLocalHost().getHostAddress();
			return SocketConnection.SCHEME + "://" + host + ":" + getPort();
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isClosed() {
		return server.isClosed();
	}

	public String getURL() {
		return SocketConnection.SCHEME + "://:" + getPort();
	}

	public String getPort() {
		return String.valueOf(server.getLocalPort());
	}

	public String getTransportType() {
		return SocketConnection.SCHEME;
	}

	/**
	 * Returns once the port no longer accepts connections.
	 */
	public void close() throws IOException {
		server.close();
		try {
			if (acceptor != null && acceptor != Thread.currentThread()) {
				acceptor.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
