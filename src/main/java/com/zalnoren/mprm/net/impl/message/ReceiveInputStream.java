package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream reading the data of a received message from a Buffer.
 */
public class ReceiveInputStream extends InputStream {
    /**
     * A null buffer means the message has been read to its limit or released.
     */
    private Buffer buffer;
    private int limit;
    private ReceivedMessageImpl message;

    ReceiveInputStream(ReceivedMessageImpl message, Buffer buffer, int limit) {
        this.message = message;
        this.buffer = buffer;
        this.limit = limit;
    }

    /**
     * This method is used to explicitly define a position on the receiving buffer.
     * Same result can be achieved using is.read(new byte[len]), but this method
     * avoids copying of the skipped data.
     */
    void setPosition(int pos) {
        buffer.position(pos);
    }

    /**
     * Reads a single value from the buffer.
     * @return the value read, or -1 if the buffer is already released.
     */
    public int read() throws IOException {
        if (buffer == null) {
            return -1;
        }

        int result = buffer.get();

        // When the limit is reached, the message is told it is finished and the buffer is dropped.
        // Later reads return -1, even though the buffer may hold more data.
        if (buffer.position() >= limit) {
            message.finished();

            buffer = null;
        }

        return result;
    }

    /**
     * Reads up to the limit from the buffer.
     * @param buff A byte array to read data into.
     * @param off Offset within array to read data.
     * @param len Maximal number of bytes to read into the array.
     * @return the number of bytes read, or -1 if the buffer is already released.
     */
    public int read(byte[] buff, int off, int len) throws IOException {
        if (buffer == null) {
            return -1;
        }

        // The read is clamped to the bytes left before the limit. Example: limit 100, position 90,
        // len 32 reads 10.
        if (len > (limit - buffer.position())) {
            len = limit - buffer.position();
        }

        int result = buffer.get(buff, off, len);

        if (buffer.position() >= limit) {
            message.finished();

            buffer = null;
        }

        return result;
    }

    public int available() throws IOException {
        if (buffer == null) {
            return 0;
        }

        return limit - buffer.position();
    }

    /**
     * close() cancels the message and does not release the buffer itself.
     */
    public void close() {
        if (message != null) {
            message.cancel();
        }
    }

    void nullBuffer() {
        this.buffer = null;
    }

    int getLimit() {
        return limit;
    }
    
    //call when done with the buffer
    void finished() {
        try {
            // After the buffer has been dropped, this does nothing.
            if (this.buffer != null) {
                this.buffer.finish();
            }
        } catch (Exception e) {
            // not expected
            e.printStackTrace();
        }
    }    
}
