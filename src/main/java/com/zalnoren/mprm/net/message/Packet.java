package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * This interface represents network packet containing at least one message.
 * It is created at sender and sent using sendPacket() method and is created at
 * receivers side by implementation of the Connection class
 */
public interface Packet {
    
    /**
     * Begin new message with specified message type.
     * @param type message type to create
     * @return created message
     */
    public Message beginMessage(String type) throws IOException;

    /**
     * Request packet to be sent and signaled as single packet
     * 
     * @return Returns next packet to be send if more data than can be contained
     *         in single network packet has been written to the message
     */
    public Packet sendPacket() throws IOException;
    
    /**
     * Send network packet including all messages received since last 
     * flushMessage() or last sendPacket() call.
     */
    public void flushMessages() throws IOException;

    /**
     * Check for pending messages in the received network packet.
     * 
     * @return Returns true if the network packet includes more messages and 
     * getNextMessage can be called.
     */
    public boolean hasMoreMessages() throws IOException;
    
    /**
     * Return next message from the network packet
     * 
     * @return Returns null if no more messages exists in this network packet
     */
    public Message getNextMessage() throws IOException;

    /**
     * Cancel the current network packet which is being created but not sent yet
     */
    public void cancel();
    
    /**
     * Add existing message to this packet and remove it from it's previous 
     * network packet if any.
     * Any other in-calls side changes of the message and attempts to reuse it 
     * later may cause unpredictable results
     * @param message message to add
     */
    public void addMessage(Message message);
    
    /**
     * Get the i-th message from this packet.
     * @param idx message index
     */
    public Message getMessage(int idx);
    
    /**
     * Return the connection this packet has been sent or received on
     */
    public Connection getConnection();
    
    /**
     * Get approximate size of this packet including messages body data
     */
    public int getSize();

    /**
     * Begin new message with specified numerical message type.
     * @param type message type to create
     * @return created message
     */
    public Message beginMessage(int type) throws IOException;
    
    /**
     * Switch processing of this packet to asynchronous processing
     */
    public void switchToAsyncProcessing();
}
