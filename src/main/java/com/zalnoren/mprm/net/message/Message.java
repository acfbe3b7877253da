package com.zalnoren.mprm.net.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message which can be send between the framework and
 * server application. The message content can be represented as raw
 * data, string, stream.
 *
 */
public class Message {

    /**
     * Extended type code. Used when the message type
     * is given as a string.
     * @see #type
     */
    public static final int EXT_TYPE_CODE = 255;

    /**
     * Message type.
     */
    protected String type;

    /**
     * Message type code.
     */
    protected int typeCode;

    /**
     * Message raw data.
     */
    private byte[] data;

    /**
     * Output stream if the message is written using
     * the stream API.
     */
    private ByteArrayOutputStream outBuff;

    /**
     * Cached input stream for reading.
     */
    protected DataInputStream inBuff;

    /**
     * Leaves typeCode at 0 and type null; read() is expected to fill both from a stream.
     */
    public Message() {
    }

    public Message(int type) {
        this.typeCode = type;
    }

    /**
     * A string type always uses EXT_TYPE_CODE, so write() puts the name after the code byte.
     */
    public Message(String type) {
        this.typeCode = EXT_TYPE_CODE;
        this.type = type;
    }

    public Message(int type, byte[] data) {
        this.typeCode = type;
        this.data = data;
    }

    /**
     * String data is encoded with the platform default charset, the same one getDataAsString()
     * uses to decode.
     */
    public Message(int type, String str) {
        this.typeCode = type;
        setData(str);
    }

    public Message(String type, byte[] data) {
        this.typeCode = EXT_TYPE_CODE;
        this.type = type;
        this.data = data;
    }

    /**
     * Returns the message type if it is
     * a text message.
     *
     * @return Message type.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the message type code.
     *
     * @return Message type code.
     */
    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Sets the message data.
     *
     * @param data Message data.
     */
    public void setData(byte[] data) {
        this.data = data;
        // Drops any stream content so getData() returns this array and not earlier getOutput()
        // writes.
        outBuff = null;
    }

    /**
     * Returns the message data.
     *
     * @return Message data.
     */
    public byte[] getData() {
        // Stream content is turned into an array once and cached. A later getOutput() starts a new
        // empty stream.
        if (data == null && outBuff != null) {
            data = outBuff.toByteArray();
            outBuff = null;
        }
        // Never returns null; a message with no data gives an empty array.
        return data != null ? data : new byte[0];
    }

    /**
     * Sets the message data.
     *
     * @param data Message data.
     */
    public void setData(String data) {
        setData(data.getBytes());
    }

    /**
     * Returns the message data as a string.
     *
     * @return Message data.
     */
    public String getDataAsString() {
        return new String(getData());
    }

    /**
     * Gets the size of the {@link #getData() message data}.
     *
     * @return message data size.
     */
    public int getSize() {
        return getData().length;
    }

    /**
     * Returns the {@link DataOutputStream} for writing data into the message.
     *
     * @return the {@link DataOutputStream} for writing data into the message.
     */
    public DataOutputStream getOutput() {
        // Repeated calls share one buffer, so writes through several returned streams append in
        // order.
        if (outBuff == null) {
            data = null;
            outBuff = new ByteArrayOutputStream();
        }
        return new DataOutputStream(outBuff);
    }

    /**
     * Returns the {@link DataInputStream} for reading the message data.
     *
     * @return the {@link DataInputStream} for reading the message data.
     */
    public DataInputStream getInput() {
        if (inBuff == null) {
            // Created once, so a later setData() is not seen by a stream already handed out.
            inBuff = new DataInputStream(new ByteArrayInputStream(getData()));
        }
        return inBuff;
    }

    /**
     * Synchronously sends the message and returns the reply.
     *
     * @return the reply for the message or null.
     * @throws IOException
     *             In case of error or closed connection.
     */
    public Message send() throws IOException {
        throw new IOException("Only messages created with Connection.createMesage() can be send directly");
    }

    /**
     * Can be used for sending a whole message using a stream.
     *
     * @param is Message stream to write.
     * @throws IOException If any i/o error occurs.
     */
    public void send(InputStream is) throws IOException {
        throw new IOException(
            "Only messages created with Connection.createMesage() or Packet.beginMessage() supports this method.");
    }

    /**
     * If there is a reply to the message it will be streamed to the listener
     * when the message arrives.
     *
     * @param listener Message reader listener.
     * @throws IOException If any i/o error occurs.
     */
    public void addMessageReaderListener(MessageReaderListener listener) throws IOException {
    }

    /**
     * If needed the reply of the message can be canceled.
     */
    public void cancel() {
    }

    /**
     * Serializes the message type and data into specified output.
     *
     * @param out The output stream to which to write..
     * @throws IOException If any i/o error occurs.
     */
    public void write(DataOutputStream out) throws IOException {
        // Wire layout is one code byte, then the modified-UTF-8 name only for EXT_TYPE_CODE, then
        // a two-byte length and the data bytes. Data that the length cannot hold is refused before
        // anything is written.
        if (getSize() > 0xffff) {
            throw new IOException("Message data too long: " + getSize() + " bytes");
        }
        out.write(typeCode);
        if (typeCode == EXT_TYPE_CODE) {
            out.writeUTF(type);
        }
        out.writeShort(getSize());
        out.write(getData());
    }

    /**
     * Reads a message type and data from specified input.
     *
     * @param in The input stream from which to read.
     * @throws IOException If any i/o error occurs.
     */
    public void read(DataInputStream in) throws IOException {
        typeCode = in.read();
        if (typeCode == EXT_TYPE_CODE) {
            type = in.readUTF();
        }
        // The length is read as unsigned, 0..65535. readFully blocks until all bytes arrive or
        // throws EOFException.
        data = new byte[in.readUnsignedShort()];
        in.readFully(data);
    }
}
