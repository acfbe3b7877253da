package com.zalnoren.mprm.net.transport;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Represents end point of a message transfer channel between two parties. <br>
 * The transport layer must provide two end point implementations -
 * TransportBinding and TransportConnection.
 * <ul>
 * <li>TransportBinding represents a binding waiting for incoming connections to
 * be accepted. The transport binding may provide information about the client
 * part of the connection.</li>
 * <li>TransportConnection represents an end point to which data can be sent.</li>
 * </ul>
 *
 */
public interface TransportEndPoint extends Connection {

	/**
	 * Sets up the listener for this end point.
	 *
	 * @param listener message listener that handles data and
	 *            close connection events
	 * @throws IOException
	 *             if listening end point or client could not be found with the
	 *             specified URL
	 */
	public void setup(TransportListener listener) throws IOException;

	/**
	 * Checks whether the end point is closed.
	 * @return closure status.
	 */
	public boolean isClosed();

	/**
	 * Gets a URL that can be used to connect to this end point
	 *
	 * @return the URL string
	 */
	public String getURL();

	/**
	 * Gets a port that is opened for the end point.
	 *
	 * @return open port.
	 */
	public String getPort();

	/**
	 * Gets the transport type of this end point.
	 *
	 * @return the transport type of this transport.
	 */
	public String getTransportType();

}
