/*
 * Holds one outgoing message and writes its type header and its payload into the SendOutputStream
 * handed to init. init must run before any other method, because nearly all of them go through
 * that stream. The read-side methods return null. A single message sends itself through its
 * stream's connection, either sync or async. A message that belongs to a packet cannot be sent or
 * flushed alone, and cancelling it goes through the packet.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Class representing an outgoing message. 
 */
public class SendMessageImpl extends Message {
    private SendOutputStream sendStream;
    /**
     * True when the message owns its stream; false when it is one message inside a packet, whose
     * stream is then a SendPacketImpl.
     */
    private boolean single;

    /**
     *
     * @param  typeCode code of the message type.
     */
    public SendMessageImpl(int typeCode, boolean single) throws IOException {
        super(typeCode);
        this.single = single;
    }

    /**
     *
     * @param  type type of the message.
     */
    public SendMessageImpl(String type, boolean single) throws IOException {
        super(type);
        this.single = single;
    }

    /**
     *
     * @param stream - the stream to be used for sending the message
     * @throws IOException 
     */
    void init(SendOutputStream stream) throws IOException {
        this.sendStream = stream;
        // The header is the type code byte, plus the type string for the extended code, in the
        // order ReceivedMessageImpl reads it back.
        stream.write(typeCode);

        if (typeCode == EXT_TYPE_CODE) {
            BufferUtils.writeMessageType(stream, type);
        }
    }

    public void setData(byte[] data) {
        try {
            // A write error is thrown unchecked, as setData declares no IOException.
            sendStream.write(data, 0, data.length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void setData(String data) {
        try {
            // getBytes uses the platform default charset, as getDataAsString does on the receiving
            // side.
            sendStream.write(data.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] getData() {
        return null;
    }

    public String getDataAsString() {
        return null;
    }

    public int getSize() {
        return sendStream.getWritten();
    }

    public DataInputStream getInput() {
        return null;
    }

    public DataOutputStream getOutput() {
        return sendStream;
    }

    public void send(InputStream is) throws IOException {
        sendStream.sendFromInputStream(is);
    }

    public Message send() throws IOException {
        if (single) {
            // A sync send returns the reply from sendSync; an async send returns null.
            if (isSync()) {
                return sendStream.getConnection().sendSync(this);    
            } else {
                sendStream.getConnection().send(this);    
                return null;
            }
        }
        throw new IllegalStateException("Messages created as a part of the packet cannot be send apart from the packet.");
    }

    /**
     * A packet message casts its stream to SendPacketImpl, so that stream must be one.
     */
    public void cancel() {
        if (single) {
            sendStream.cancel0();
        } else {
            ((SendPacketImpl) sendStream).cancelCurrentMessage(this);
        }
    }

    // a message cannot be flushed apart from its packet
    void flushMessage() throws IOException {
        if (!single) {
            throw new IOException("Invalid message.");
        }

        sendStream.flushSendStream(true);
    }

    SendOutputStream getSendStream() {
        return sendStream;
    }

    boolean isSync() {
        return sendStream.isSync();
    }
    
    int getPacketId() {
        return sendStream.getPacketId();
    }
    

}
