package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * A connection to the framework.
 * Generally it will be an open message channel to the framework.
 * A connection is established either by accepting one from the
 * framework, or to open it using a connection URL. Then can exchange
 * {@link Message} or {@link Packet} data.
 * <p>
 * There are two approaches to use a connection: using it directly to send 
 * messages, or using {@link MessageHandler}s that register themselves to listen for different
 * message types.
 * <p>
 * Connection also provides a feature for sending bulk data using channels.<br>
 * <code>
 * <pre>
 * void exampleOpenChannels(CommunicationService cs) throws IOException {
 *     Connection c = cs.openConnection(url1);
 *     Channel ch = c.createChannel(name1);
 *     Channel ch1 = c.createChannel(name2);
 *     Channel ch2 = c.createChannel(name3);
 *     // use the channels here
 * }
 * </pre>
 * </code>
 *
 */
public interface Connection  {
	
	/**
	 * Creates new message object of given type.
	 *
	 * @param type message type code.
	 * @param sync whether this message would be used for a synchronous send.
	 * @return A new message instance.
	 * @throws IOException if specified type is not valid, or the connection
	 * is closed.
	 */
	public Message createMessage(int type, boolean sync) throws IOException;
	
	/**
	 * Creates new message object of given type.
	 *
	 * @param type message type.
	 * @param sync whether this message would be used for a synchronous send.
	 * @return A new message instance.
	 * @throws IOException if specified type is not valid or other i/o error occurs.
	 */	
	public Message createMessage(String type, boolean sync) throws IOException;

	/**
	 * Creates a new packet object. The packet can be used to group
	 * multiple messages as one atomic operation.
	 *
	 * @return A new packet instance used to send/receive one
	 *	group of Message objects
	 */		
	public Packet createPacket();
	
	/**
	 * Creates a new packet object for streaming messages. The packet can be 
	 * used to group multiple messages as one atomic operation.
	 *
	 * @param sync whether this packet would be used for a synchronous send.
	 * @return A new packet instance used to send messages
	 * @throws IOException If an I/O error occurs.
	 */		
	public Packet createPacket(boolean sync) throws IOException;
	
	/**
	 * Sends a message.
	 *
	 * @param mes message to send
	 * @throws IOException If an I/O error occurs.
	 */		
	public void send(Message mes) throws IOException;

	/**
	 * Sends a packet of data.
	 *
	 * @param packet a packet to send
	 * @throws IOException If an I/O error occurs.
	 */	
	public void send(Packet packet) throws IOException;

	/**
	 * Sends a message synchronously.
	 *
	 * @param mes message to send
	 * @return the response data for <code>request</code> message.
	 * @throws IOException If an I/O error occurs.
	 */		
	public Message sendSync(Message mes) throws IOException;

	/**
	 * Sends a packet of data synchronously.
	 *
	 * @param packet a packet to send
	 * @return the response for <code>request</code> packet.
	 * @throws IOException If an I/O error occurs.
	 */	
	public Packet sendSync(Packet packet) throws IOException;
	
	/**
	 * Creates a channel with the give name.
	 * 
	 * @param name
	 *            of the channel to be created
	 * @return the created channel
	 * @throws IOException
	 *             if transport or i/o error occurs
	 * @see Channel
	 */
	public Channel createChannel(String name) throws IOException;

	/**
	 * Returns a connection wide unique identifier. The Id can be used to
	 * identify two connections in local runtime.
	 *
	 * @return connection wide unique identifier.
	 */		
	public String getId();
	
	/**
	 * Returns the computer address this connection is established to.
	 *
	 * @return the computer address this connection is established to.
	 */
	public String getAddress();

	/**
	 * Returns the port used for the connection.
	 *
	 * @return the port used for the connection.
	 */
	public String getPort();
	
	/**
	 * Returns the transport type of this connection.
	 *
	 * @return the transport type of this connection.
	 */		
	public String getTransportType();
	
	/**
	 * Returns the connection URL.
	 *
	 * @return the connection URL.
	 */
	public String getURL();
	
	/**
	 * Closes the connection.
	 * <p>
	 * After the connection is closed  {@link #isClosed()}
	 * will return true.
	 */
	public void close();

	/**
	 * Determines if the connection is closed.
	 *
	 * @return <code>true</code> if the connection is closed,
	 *  otherwise <code>false</code>.
	 */	
	public boolean isClosed();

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

	/**
	 * Adds a {@link HandlerRegistrationListener} listener to listen for the
	 * registration of message handlers of the given message type.
	 *
	 * @param messageType
	 *			type of the registered handler
	 * @param listener
	 *          listener to be added
	 * @throws IOException
	 *			Thrown in case of error.
	 */
	public void addHandlerRegistrationListener(String messageType, HandlerRegistrationListener listener) throws IOException;

	/**
	 * Removes a {@link HandlerRegistrationListener} previously added with the
	 * {@link #addHandlerRegistrationListener(String, HandlerRegistrationListener)
	 * addHandlerRegistrationListener} method.
	 *
	 * @param messageType
	 *               type of the registered handler
	 * @param listener
	 *               listener to be removed
	 * @throws IOException
	 *                Thrown in case of error.
	 */
	public void removeHandlerRegistrationListener(String messageType, HandlerRegistrationListener listener) throws IOException;

	/**
	 * Gets the last usage timestamp associated with the connection.
	 *
	 * @return Last usage timestamp in milliseconds.
	 */
	public long getLastUsageTimestamp();

	/**
	 * Gets a connection specific property.
	 *
	 * @param key Property key.
	 * @return The corresponding value or null if not found.
	 */
	public Object getConnectionProperty(String key);
}
