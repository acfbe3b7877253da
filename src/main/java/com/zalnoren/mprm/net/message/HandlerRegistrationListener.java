package com.zalnoren.mprm.net.message;

/**
 * Listener to be added in case of need to receive
 * information for the actual message handlers.
 *
 */
public interface HandlerRegistrationListener {

	/**
	 * Represents an event types that are passed to
	 * {@link #event(int, String, Connection)}.
	 */
	public static final int
	MESSAGE_HANDLER_REGISTERED = 1,
	MESSAGE_HANDLER_UNREGISTERED = 2;

	/**
	 * Notifies for registering or unregistering of message handler.
	 * @param eventType
	 *           event type, which can be one of the constants
	 *            {@link #MESSAGE_HANDLER_REGISTERED
	 *            MESSAGE_HANDLER_REGISTERED} or {@link #MESSAGE_HANDLER_UNREGISTERED
	 *            MESSAGE_HANDLER_UNREGISTERED}.
	 * @param messageType
	 *           message type
	 * @param sender
	 *           message sender
	 *
	 * @see #MESSAGE_HANDLER_REGISTERED
	 * @see #MESSAGE_HANDLER_UNREGISTERED
	 */
	public void event(int eventType, String messageType, Connection sender);
}
