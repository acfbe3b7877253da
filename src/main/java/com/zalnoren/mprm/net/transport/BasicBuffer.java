package com.zalnoren.mprm.net.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic {@link Buffer} implementation backed by a byte array.
 *
 */
public class BasicBuffer implements Buffer {
	
	/**
	 * Packet to which the current buffer is pointed to.
	 */
	protected byte[] packet;
	
	/**
	 * Offset in the packet.
	 */
	protected int off;
	
	/**
	 * End limit of the buffer.
	 */
	protected int limit;
	
	/**
	 * Cursor in the buffer.
	 */
	protected int pos;
	
	/**
	 * Mark place.
	 */
	protected int mark;
	
	/**
	 * Whether this buffer is finished and no longer available.
	 */
	private boolean finished;
	
	/**
	 * Creates a new instance of {@link Buffer} with given initial capacity.
	 *
	 * @param capacity max size of the buffer
	 */	
	public BasicBuffer(int capacity) {
		this(new byte[capacity], 0, capacity);		
	}
	
	/**
	 * Creates a new instance of {@link Buffer} for given full packet of data.
	 *
	 * @param packet data holder
	 */		
	public BasicBuffer(byte[] packet) {
		this(packet, 0, packet.length);
	}
	
	/**
	 * Creates a new instance of {@link Buffer} for given full packet of data.
	 *
	 * @param packet data holder
	 * @param off offset from which access in the packet the new buffer is instantiated
	 * @param capacity
	 */			
	public BasicBuffer(byte[] packet, int off, int capacity) {
		// The window [off, off+capacity) must lie inside the array. With length 10 and off 4,
		// capacity 6 passes and capacity 7 throws.
		if (off < 0 || off + capacity > packet.length) {
			throw new IllegalArgumentException("offset < 0 || offset + capacity > data.length"
					+ ": offset=" + off + ", capacity=" + capacity + ", data.length=" + packet.length);
		}			
		this.packet = packet;
		this.off = off;
		this.limit = off + capacity;
		this.pos = off;
		// -1 means "no mark"; reset() refuses to run while it holds.
		this.mark = -1;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return (!finished) ? "Buffer[ total=" + (packet != null ? packet.length : 0) + ", off=" + off + ", limit=" + limit + ", pos=" + pos 
			+", cap=" + capacity() + ", cons=" + consumed() + " ]" 
			: "Buffer[ finished ]";            
	}	
	
	/**
	 * Gets the packet associated with this buffer. Knowing the limits
	 * the returned array may be read or written directly.
	 *
	 * @return packet associated with this buffer
	 */	
	public byte[] packet() {
		return packet;
	}
	
	/**
	 * Gets the offset in the packet in/from which read/write operation happen.
	 *
	 * @return offset for operation in the packet
	 */		
	public int offset() {
		return off;
	}
	
	/**
	 * Gets the limit of the packet.
	 *
	 * @return limit of the packet
	 */	
	public int limit() {
		return limit;
	}
	
	/**
	 * Gets the maximum size of this buffer.
	 *
	 * @return max size
	 */		
	public int capacity() {
		return limit - off;
	}
	
	/**
	 * Gets the remaining place in this buffer.
	 *
	 * @return number of bytes between the cursor and the limit
	 */	
	public int remaining() {
		return limit - pos;
	}
	
	/**
	 * Gets a number of data read from this buffer.
	 *
	 * @return number of read data in this buffer
	 */	
	public int consumed() {
		return pos - off;
	}
	
	/**
	 * Gets the position in the buffer.
	 *
	 * @return position in the buffer
	 */		
	public int position() {
		return pos;
	}
	
	/**
	 * Sets the cursor position in the buffer.
	 */		
	public Buffer position(int pos) {
		if (finished) {
			throw new IllegalStateException("Buffer already finished");
		}			
		// pos may equal limit (nothing left) but may never go below off.
		if (pos < off || pos > limit) {
			throw new IndexOutOfBoundsException("" + pos);
		}
		this.pos = pos;
		return this;
	}
	
	/**
	 * Marks the current position to be returned to. 
	 * If it is already marked then this one is overwritten
	 * by this call.
	 *
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */		
	public Buffer mark() {
		mark = pos;
		return this;
	}
	
	/**
	 * Repositions the cursor to the mark.
	 * Has sense only if the buffer is marked previously
	 * using {@link #mark()}. This mark is no any longer 
	 * valid after reset.
	 *
	 * @return reference to this buffer in order to be easy called repeatedly on it.
	 */		
	public Buffer reset() {
		if (mark == -1) {
			throw new IllegalStateException("Buffer is not marked.");
		}
		// position() runs its checks first, so the mark is cleared only after the move succeeds.
		position(mark);
		mark = -1;
		return this;
	}	
	
	/**
	 * Puts in this buffer a value as a byte and increments the
	 * cursor position by 1.
	 *
	 * @param b value to put
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */	
	public Buffer put(int b)  {
		checkWrite(pos, 1);
		packet[pos++] = (byte)b;
		return this;
	}
	
	/**
	 * Absolute writes leave the cursor where it is.
	 */
	public Buffer put(int off, int b)  {
		checkWrite(off, 1);
		packet[off] = (byte)b;
		return this;
	}	
	
	/**
	 * Puts in the buffer a value as byte array.
	 *
	 * @param b array to put
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */	
	public Buffer put(int pos, byte[] b, int off, int len)  {
		checkWrite(pos, len);
		System.arraycopy(b, off, packet, pos, len);
		return this;
	}	
	
	public Buffer put(byte[] b, int off, int len)  {
		// The cursor moves only after the bounds check and copy succeed, so a rejected write
		// leaves pos unchanged.
		put(pos, b, off, len);
		pos += len;
		return this;
	}		
	
	/**
	 * Puts in the buffer a value as byte array at the cursor
	 * and moves the cursor by <code>b.length</code>.
	 *
	 * @param b array to put
	 * @return reference to this buffer in order to be easy called repeatedly on it
	 */	
	public Buffer put(byte[] b)  {
		put(pos, b, 0, b.length);
		pos += b.length;
		return this;
	}	
	
	public Buffer put(int pos, byte[] b) {
		return put(pos, b, 0 , b.length);
	}
	
	/**
	 * Reads from this buffer and consumes (by incrementing the pos)
	 * the value as byte in integer.
	 *
	 * @return value of the byte read
	 */	
	public int get() {
		checkRead(pos, 1);
		return packet[pos++] & 0xff;
	}

	public int get(int off) {
		checkRead(off, 1);
		return  packet[off] & 0xff ;
	}

	public int get(int pos, byte[] b, int off, int len) {
		// At least one readable byte is required even when len is 0. The copy is then cut to what
		// is left: limit 10, pos 7, len 5 copies 3 bytes.
		checkRead(pos, 1);
		int lenToCopy = limit - pos;
		if (lenToCopy > len) {
			lenToCopy = len;
		}
		System.arraycopy(packet, pos, b, off, lenToCopy);
		return lenToCopy;
	}	
	
	/**
	 * Reads from this buffer and consumes (by incrementing the pos)
	 * the value as byte array to given dimensions.
	 *
	 * @param b array to get
	 * @param off position in the array from which to start the copying
	 * @param len number of elements to be copied
	 * @return the number of bytes read
	 */		
	public int get(byte[] b, int off, int len) {
		// The cursor moves by the bytes actually copied, which may be fewer than len.
		int res = get(pos, b, off, len);
		pos += res;
		return res;
	}
	
	/**
	 * Reads from this buffer starting from <code>pos</code> without
	 * changing the cursor.
	 * @param b array to get
	 * @return the number of bytes read
	 */	
	public int get(int pos, byte[] b) {
		return get(pos, b, 0, b.length);
	}	
	
	/**
	 * Reads from this buffer and consumes (by incrementing the pos)
	 * up to the dimension of <code>b</code> bytes.
	 * @param b array to get
	 * @return the number of bytes read
	 */		
	public int get(byte[] b) {
		return get(b, 0, b.length);
	}	
	
	/**
	 * Puts a short at the cursor and moves the cursor by 2.
	 *
	 * @param v short integer value
	 */		
	public Buffer putShort(int v) {
		// putInteger returns the index just past the written bytes, which becomes the new cursor.
		pos = putInteger(pos, v, 2);
		return this;
	}	
	
	public Buffer putShort(int off, int v) {
		putInteger(off, v, 2);
		return this;
	}	
	
	public Buffer putInt(int v) {
		pos = putInteger(pos, v, 4);
		return this;
	}	
	
	public Buffer putInt(int off, int v) {
		putInteger(off, v, 4);
		return this;
	}	
	
	public Buffer putLong(long v) {
		pos = putInteger(pos, v, 8);
		return this;
	}
	
	public Buffer putLong(int off, long v) {
		putInteger(off, v, 8);
		return this;
	}
	
	public int getShort() {
		// Bytes are combined unsigned, so a short comes back as 0..65535. getInt's cast keeps the
		// low 32 bits, which restores the sign.
		int res = (int) getInteger(pos, 2);
		pos += 2;
		return res;
	}	
	
	public int getShort(int off) {
		return (int) getInteger(off, 2);
	}
	
	public int getInt() {
		int res = (int) getInteger(pos, 4);
		pos += 4;
		return res;
	}
	
	public int getInt(int off) {
		return (int) getInteger(off, 4);
	}	
	
	public long getLong() {
		long res = getInteger(pos, 8);
		pos += 8;
		return res;
	}
	
	public long getLong(int off) {
		return getInteger(off, 8);
	}
	
	public boolean readFrom(InputStream in, int len) throws IOException {
		// The whole len is checked up front, so short reads in the loop cannot pass limit. On end
		// of stream the method returns false with pos after the bytes already read.
		checkWrite(pos, len);
		int read = 0;
		for (; len > 0; len -= read) {
			if ((read = in.read(packet, pos, len)) == -1) {
				return false;
			}
			pos += read;
		}
		return true;
	}

	public void writeTo(OutputStream out) throws IOException {
		if (finished) {
			throw new IllegalStateException("Buffer already finished");
		}			
		// Writes only from offset to the cursor, not up to limit.
		out.write(packet(), offset(), consumed());
		out.flush();
	}
	
	public void finish() throws IOException {
		finished = true;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mprm.net.transport.Buffer#replace(com.zalnoren.mprm.net.transport.Buffer)
	 */
	public void replace(Buffer target) throws IOException {
		if (finished) {
			throw new IllegalStateException("Buffer already finished.");
		}		
		if (target.finished()) {
			throw new IllegalArgumentException("Incompatible target: already finished");
		}
		// The target must be a BasicBuffer. It takes over the array, window and cursor but keeps
		// its own mark, and only the target stays usable.
		BasicBuffer other = (BasicBuffer) target;
		other.packet = packet;
		other.off = off;
		other.limit = limit;
		other.pos = pos;
		finished = true;
	}	

	/* (non-Javadoc)
	 * @see com.zalnoren.mprm.net.transport.Buffer#finished()
	 */
	public boolean finished() {
		return finished;
	}	
	
	/**
	 * Checks whether there are <code>len</code> bytes
	 * remaining for writing starting from position.
	 *
	 */
	private void checkWrite(int off, int len) {
		if (finished) {
			throw new IllegalStateException("Buffer already finished.");
		}		
		// Bounds are checked against the window [off, limit], not the whole array.
		if (off < this.off || off + len > limit) {
			throw new IndexOutOfBoundsException("No room to write " + len + " bytes starting from position " + off);
		}
	}
	
	/**
	 * Throws exception if there are less than
	 * <i>lenToRead</i> bytes remaining for reading.
	 *
	 * @param lenToRead length to read
	 */
	private void checkRead(int off, int lenToRead) {
		if (finished) {
			throw new IllegalStateException("Buffer already finished.");
		}
		if (off < this.off || off + lenToRead > limit) {
			throw new IndexOutOfBoundsException("No " + lenToRead + " bytes remaining for reading starting from position " + off);
		}
	}
	
	/**
	 * Gets an integer from the packet at given position
	 * using the number of bytes specified.
	 * This method is used internally for reading integers.
	 *
	 * @param len number of bytes used
	 * @return the integer value
	 */
	private long getInteger(int off, int len) {
		checkRead(off, len);
		long res = 0;
		
		// Big-endian: bytes 0x01 0x02 with len 2 give 0x0102 = 258.
		for (int i = len; --i >= 0;) {
			res |= (long) (packet[off++] & 0xFF) << (8 * i );
		}
		
		return res;
	}
	
	/**
	 * Puts an integer value in to the packet at given position,
	 * incrementing the position and using the size specified.
	 * This method is used internally for writing integers.
	 *
	 * @param off position in the packet
	 * @param val integer value
	 * @param len bytes used for the representation
	 */
	private int putInteger(int off, long val, int len) {
		checkWrite(off, len);
		
		for (int i = len; --i >= 0;) {
			// Most significant byte first; only the low len*8 bits of val are stored.
			packet[off++] = (byte)(val >>> (8 * i));
		}
		
		return off;
	}
}
