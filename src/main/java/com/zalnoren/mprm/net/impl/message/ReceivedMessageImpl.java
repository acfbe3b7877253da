package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReceivedMessageImpl extends Message {
    private int size;
    protected ReceiveInputStream ris;

    /**
     * 
     * @param buffer Buffer containing the message.
     * @param position Position in the buffer where the message starts.
     * @param limit Position in the buffer where the message ends.
     * @throws IOException IOException.
     */
    public ReceivedMessageImpl(Buffer buffer, int position, int limit) throws IOException {
        // Header layout: one type-code byte; the code 255 means a named type follows.
        buffer.position(position);

        ris = new ReceiveInputStream(this, buffer, limit);
        inBuff = new DataInputStream(ris);

        typeCode = inBuff.read();

        if (typeCode == EXT_TYPE_CODE) {
            type = BufferUtils.readMessageType(inBuff);
        }

        // The position is moved past the header, so size counts the payload only. Example: if the
        // message spans 10 to 50 and the header takes 7 bytes, then position is 17 and size is 33.
        position = buffer.position();

        size = limit - position;
    }

    /**
     * This method is used to explicitly define a position on the receiving buffer.
     * Same result can be achieved using message.getInput().read(new byte[len]), but
     * this method avoids copying of the skipped data.
     */
    void setPosition(int pos) {
        ris.setPosition(pos);
    }

    public String getType() {
        return type;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setData(byte[] data) {
        //not implemented
    }

    public byte[] getData() {
        try {
            // This returns only what is still unread, which after partial reads is less than
            // getSize().
            byte[] result = new byte[inBuff.available()];
            inBuff.read(result);

            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setData(String data) {
        //not implemented
    }

    public String getDataAsString() {
        try {
            // The buffer is sized to the payload still unread, and bytes are decoded with the
            // platform default charset.
            byte[] buff = new byte[ris.available()];
            ris.read(buff);

            return new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getSize() {
        return size;
    }

    public DataOutputStream getOutput() {
        throw new IllegalStateException("Cannot sent trough received message.");
    }

    public DataInputStream getInput() {
        return inBuff;
    }

    public void send(InputStream is) throws IOException {
        throw new IllegalStateException("Cannot sent trough received message.");
    }
    
    /**
     * Called by the stream when its limit is reached. Here it does nothing.
     */
    protected void finished() {
    }

    // Notifies the listener right away if there is unread data.
    public void addMessageReaderListener(MessageReaderListener messageListener) throws IOException {
        // The listener is not kept. If no data is left, nothing happens.
        if (ris.available() > 0) {
            messageListener.dataReceived(this);
        }
    }
}
