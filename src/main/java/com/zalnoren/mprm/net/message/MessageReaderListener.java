package com.zalnoren.mprm.net.message;

/**
 * A listener that can be attached to a specific {@link Message} object.
 *
 */
public interface MessageReaderListener {

	/**
	 * Notifies that the message data has arrived.
	 *
	 * @param data message with data.
	 */
	public void dataReceived(Message data);
}
