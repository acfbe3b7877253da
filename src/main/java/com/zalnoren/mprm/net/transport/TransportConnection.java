package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * Represents a connection for a transport.
 *
 */
public interface TransportConnection extends TransportEndPoint{

	/**
	 * Creates a data buffer which can be used for writing data to send.
	 * @return buffered instance.
	 * @throws IOException when I/O error occurs.
	 */
	public Buffer getBufferedOutput() throws IOException;

	/**
	 * Gets an address of the other end point.
	 * @return a transport address for this connection, or <code>null</code>.
	 */
	public String getAddress();

	/**
	 * Sets a generic context and/or tag object.
	 *
	 * @param context
	 *            context object to be associated with the connection.
	 */
	public void setConnectionContext(Object context);

	/**
	 * Returns the attached context object, or <code>null</code> if none.
	 *
	 * @return the attached context object, or <code>null</code> if none.
	 */
	public Object getConnectionContext();

}
