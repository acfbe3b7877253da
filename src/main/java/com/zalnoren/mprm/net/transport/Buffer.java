package com.zalnoren.mprm.net.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffer used for data exchange between client-server after
 * establishing the connection.<br>
 * The {@link TransportEndPoint} implementation can use a buffer
 * as a packet of data when transferring data.
 * Each call to {@link TransportConnection#getBufferedOutput()} (if supported)
 * instantiates a new {@link Buffer} instance which wraps access
 * to set of bytes. A buffer is used while the listener set with
 * {@link TransportEndPoint#setup(TransportListener)} is
 * processing {@link TransportListener#dataReceived(TransportConnection, Buffer, Buffer)}
 * when a packet has arrived from the other side.
 * <p>
 * The methods of the buffer are public to allow the use of buffering when implementing
 * other transports. When the buffer is finished or replaced an {@link IllegalStateException}
 * is thrown when any operation on this buffer is called.
 *
 *
 */
public interface Buffer {

	/**
	 * Gets the packet associated with this buffer. Knowing the limits
	 * the returned array may be read or written normally.
	 *
	 * @return packet associated with this buffer
	 */
	public byte[] packet();

	/**
	 * Gets the offset in the packet in/from which read/write operations happen.
	 *
	 * @return offset for operation in the packet
	 */
	public int offset();

	/**
	 * Gets the limit of the packet.
	 *
	 * @return limit of the packet
	 */
	public int limit();

	/**
	 * Gets the cursor position in the buffer.
	 *
	 * @return cursor position in the buffer
	 */
	public int position();

	/**
	 * Sets the cursor position in the buffer.
	 *
	 * @param pos
	 *            position in the buffer
	 * @return reference to this buffer in order to be easy called repeatedly
	 *         on it.
	 */
	public Buffer position(int pos);

	/**
	 * Marks the current position to be returned to.
	 * If it is already marked then this one is overwritten
	 * by this call.
	 *
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */
	public Buffer mark();

	/**
	 * Repositions the cursor to the mark.
	 * Has sense only if the buffer is marked previously
	 * using {@link #mark()}. This mark is no any longer
	 * valid after reset.
	 *
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */
	public Buffer reset();

	/**
	 * Gets the number of bytes between the cursor and the limit.
	 *
	 * @return remaining bytes in the buffer.
	 */
	public int remaining();

	/**
	 * Gets a number of data read from this buffer.
	 *
	 * @return number of read data in this buffer
	 */
	public int consumed();

	/**
	 * Maximum size of this buffer.
	 *
	 * @return max size
	 */
	public int capacity();

	/**
	 * Puts in this buffer a value as a byte and increments the
	 * cursor position by 1.
	 *
	 * @param b value to put
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */
	public Buffer put(int b);

	/**
	 * Puts in the buffer a byte value at the given position.
	 *
	 * @param off position in the packet to set the value
	 * @param b value to put
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */
	public Buffer put(int off, int b);

	/**
	 * Puts in the buffer a value as byte array. The implementation updates the
	 * <i>pos</i> of the cursor to <code>pos + len</code>.
	 *
	 * @param b array to put
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */
	public Buffer put(byte[] b, int off, int len);

	/**
	 * Puts in the buffer a value as byte array.
	 *
	 * @param pos position in the packet to start the copying
	 * @param b array to put
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */
	public Buffer put(int pos, byte[] b, int off, int len);

	/**
	 * Puts in the buffer a value as byte array. Implementation updates the
	 * cursor to: <code>pos + b.length</code>
	 *
	 * @param b array to put
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */
	public Buffer put(byte[] b);

	/**
	 * Puts in the buffer a value as byte array. The method can be considered as
	 * <code>put(pos, b, 0, b.length)</code>; it does not change the cursor
	 * position of the buffer.
	 *
	 * @param pos position in the packet to start the copying
	 * @param b array to put
	 * @return reference to this buffer in order to be easy called repeatedly
	 *         on it
	 */
	public Buffer put(int pos, byte[] b);

	/**
	 * Puts a short to current cursor position of the buffer.
	 * Implementation updates the cursor to <code>pos + 2</code>
	 *
	 * @param j short integer value
	 */
	public Buffer putShort(int j);

	/**
	 * Puts a short on the given position.
	 * Cursor value is unchanged.
	 *
	 * @param pos position in the packet to put the short
	 * @param j short integer value
	 */
	public Buffer putShort(int pos, int j);

	/**
	 * Puts an integer to current cursor position of the buffer.
	 * Implementation updates the cursor to <code>pos + 4</code>
	 *
	 * @param i integer value
	 */
	public Buffer putInt(int i);

	/**
	 * Puts an integer on the given position.
	 * Cursor value is unchanged.
	 *
	 * @param pos position in the packet to put the integer
	 * @param i integer value
	 */
	public Buffer putInt(int pos, int i);

	/**
	 * Puts a long to current cursor position of the buffer.
	 * Implementation updates the cursor to <code>pos + 8</code>
	 *
	 * @param l long integer value
	 */
	public Buffer putLong(long l);

	/**
	 * Puts a long on the given position.
	 * Cursor value is unchanged.
	 *
	 * @param pos position in the packet to put the long
	 * @param l long integer value
	 */
	public Buffer putLong(int pos, long l);

	/**
	 * Reads from this buffer and consumes the value as byte.
	 * Implementation updates the cursor to <code>pos + 1</code>
	 *
	 * @return value of the byte read
	 */
	public int get();

	/**
	 * Reads a byte from this buffer using the <i>pos</i>.
	 * Implementation does not change the cursor of the buffer.
	 *
	 * @param pos position in the buffer to read the value
	 * @return value of the byte read
	 */
	public int get(int pos);

	/**
	 * Reads from this buffer and consumes (by incrementing the <i>pos</i> by the bytes read)
	 * the value as byte array to given dimensions.
	 *
	 * @param b array to get
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return the number of bytes read.
	 */
	public int get(byte[] b, int off, int len);

	/**
	 * Reads from this buffer starting from <i>pos</i>.
	 * Implementation does not change the cursor of the buffer.
	 *
	 * @param pos position in the buffer from which to start to read
	 * @param b array to get
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return the number of bytes read.
	 */
	public int get(int pos, byte[] b, int off, int len);

	/**
	 * Reads from this buffer and consumes (increments the cursor <i>pos</i> by the bytes read)
	 * up to the dimension of <code>b</code> bytes.
	 *
	 * @param b array to get
	 * @return the number of bytes read.
	 */
	public int get(byte[] b);

	/**
	 * Reads from this buffer starting from <i>pos</i>.
	 * Implementation does not change the cursor of the buffer.
	 *
	 * @param pos position in the buffer from which to start to read
	 * @param b array to get
	 * @return the number of bytes read.
	 */
	public int get(int pos, byte[] b);

	/**
	 * Reads from this buffer and consumes (increments the cursor <i>pos</i> to <code>pos + 4</code>)
	 * an integer.
	 * @return corresponding value
	 */
	public int getInt();

	/**
	 * Reads from this buffer starting from <i>pos</i>.
	 * Implementation does not change the cursor <i>pos</i> of the buffer.
	 * @param pos position in the buffer from which to start to read
	 * @return corresponding value
	 */
	public int getInt(int pos);

	/**
	 * Reads from this buffer and consumes (increments the cursor <i>pos</i> to <code>pos + 2</code>)
	 * a short integer.
	 * @return corresponding value
	 */
	public int getShort();

	/**
	 * Reads from this buffer starting from <i>pos</i>.
	 * Implementation does not change the cursor <i>pos</i> of the buffer.
	 * @param pos position in the buffer from which to start to read
	 * @return corresponding value
	 */
	public int getShort(int pos);

	/**
	 * Reads from this buffer and consumes (increments the cursor <i>pos</i> to <i>pos + 8</i>)
	 * a long integer.
	 * @return corresponding value as long.
	 */
	public long getLong();

	/**
	 * Reads from this buffer starting from <i>pos</i>.
	 * Implementation does not change the cursor <i>pos</i> of the buffer.
	 * @param pos position in the buffer from which to start to read
	 * @return corresponding value as long
	 */
	public long getLong(int pos);

	/**
	 * Reads <i>len</i> bytes from the stream into this buffer.
	 * The implementation updates the cursor of this buffer with the bytes read.
	 * @param in input stream from which to read
	 * @param len number of bytes to read in the buffer
	 * @return true if all the data have been read, and false otherwise.
	 */
	public boolean readFrom(InputStream in, int len) throws IOException;

	/**
	 * Writes the contents of this buffer into <code>out</code>. The implementation writes the data
	 * in the buffer starting from the <i>offset</i> of it up to the cursor position.
	 *
	 * @param out
	 *            output stream
	 * @exception IOException
	 *                If an I/O error occurs
	 */
	public void writeTo(OutputStream out) throws IOException;

	/**
	 * Invoked when the processing of this buffer
	 * has been finished.
	 * The buffer is not longer valid for reading/writing.
	 *
	 * @throws IOException If an I/O error occurs.
	 */
	public void finish() throws IOException;

	/**
	 * Replaces the <code>target</code> with the values from this.
	 * After the call this buffer is finished.
	 *
	 * @param target the buffer to be changed with this one.
	 * @throws IOException If an I/O error occurs.
	 */
	public void replace(Buffer target) throws IOException;

	/**
	 * Checks whether this buffer is finished.
	 * @return <code>true</code> if the buffer is finished
	 */
	public boolean finished();
}
