package com.zalnoren.mprm.net.message;

/**
 * Used for receiving {@link CommunicationService connection} events.
 *
 */
public interface MessageHandler {

    /**
     * Message type property as a handler parameter.
     */
    public static final String MESSAGE_TYPE = "mprm.message.type";


    /**
     * Invoked when a message is being received.
     * @param c Connection that receives messages.
     * @param m Message to process.
     * @param reply Package with the reply from this handler.
     * The implementation can write the reply if any. The objects are
     * valid only for the current handler invocation.
     */
    public void processMessage(Connection c, Message m, Packet reply);

    /**
     * Invoked when the other side has opened a channel to
     * the associated with this handler connection.
     * The implementation can process bulk data incoming
     * from the given channel.
     *
     * @param c Connection where the channels is established.
     * @param ch Channel that is opened by the other side.
     */
    public void openChannel(Connection c, Channel ch);
}
