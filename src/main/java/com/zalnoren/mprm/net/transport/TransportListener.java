package com.zalnoren.mprm.net.transport;

/**
 * Transport listener is an entity which receives notifications for connections when
 * data from them arrives or they are closed. For each binding or connection
 * {@link TransportEndPoint#setup(TransportListener)} will be called with an instance
 * implementing the interface.
 *
 */
public interface TransportListener {

	// Close codes

	/**
	 * Connection has been closed by user.
	 */
	public static int USER_CLOSE = 0;

	/**
	 * Connection has been closed by other side.
	 */
	public static int OTHER_SIDE_USER_CLOSE = 1;

	/**
	 * Connection has been closed due to abnormal system failure.
	 */
	public static int SYSTEM_FAILURE = 2;

	/**
	 * Other side uses different version.
	 */
	public static int INCOMPATIBLE_VERSION = 3;

	/**
	 * Notifies for data receiving on the side when the listener is set up to a connection.
	 *
	 * @param c message sender
	 * @param input incoming buffer
	 * @param response response buffer to write the response. <code>null</code> means
	 * no any response is needed for the message.
	 */
	public void dataReceived(TransportConnection c, Buffer input, Buffer response) ;

	/**
	 * Notifies that a connection set up in {@link TransportEndPoint#setup(TransportListener)}
	 * is closed.
	 * @param c closed connection
	 * @param code connection close reason code
	 * @param message reason
	 */
	public void connectionClosed(TransportConnection c, int code, String message);
}
