package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Message communication service. All the communication are performed through
 * this API.
 *
 */
public interface CommunicationService {

    /**
     * Establish a listener to accepts incoming connections. This method
     * returns immediately after a dispatcher listening for incoming connection
     * is established.
     *
     * @param url transport URL.
     * @return A Binding object for closing the listening end point.
     * @throws IOException If I/O error occurs.
     * @throws TransportUnavailableException If the specified transport is not available.
     */
    public Binding bind(String url) throws IOException, TransportUnavailableException;

    /**
     * Gets an existing binding, i.e. if not closed and {@link #bind(String)} has been called previously.
     * This method makes lookup for established bindings on the specified url.
     * @param url transport URL.
     * @return an existing binding. null, if not found for the given url.
     */
    public Binding getBinding(String url);

    /**
     * Opens a connection to given URL.
     * @param url URL to which to connect.
     * @return A new connection object.
     * @throws IOException If an I/O error occurs when opening the connection.
     * @throws TransportUnavailableException If the specified transport is not available.
     */
    public Connection openConnection(String url)
                            throws IOException, TransportUnavailableException;

    /**
     * Gets an existing connection, i.e. if not closed and {@link #openConnection(String)} has been called previously.
     * This method makes lookup for established connections for the specified url.
     * @param url transport URL.
     * @return an existing connection. null, if not found for the given url.
     * @throws IOException If an I/O error occurs when opening the connection.
     * @throws TransportUnavailableException If the specified transport is not available.
     */
    public Connection getConnection(String url) throws IOException, TransportUnavailableException;

    /**
     * Close the connection service. Close the listener and all open connections.
     */
    public void close();

    /**
     * Register a message handler to receive control messages
     * such as connection open and close.
     *
     * @param handler message handler
     */
    public void registerControlHandler(MessageHandler handler);

    /**
     * Register a message handler to receive messages of certain types.
     *
     * @param consumer Message handler to register for given types.
     * @param types message types to associate with the given handler.
     */
    public void registerMessageHandler(MessageHandler consumer, String[] types);

    /**
     * Unregisters a message handler.
     *
     * @param handler The message handler to unregister.
     */
    public void unregisterMessageHandler(MessageHandler handler);
}
