/*
 * Holds one received chunk: its buffer, its header flags and its sequence number, with a next
 * reference so chunks can be chained into a list.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

public class ChunkBuffer {
	private Buffer buffer;
	private int bufferHeader;
	private int seqNumber;
	ChunkBuffer next;
	
	public ChunkBuffer(Buffer buffer, int bufferHeader, int seqNumber) {
		this.buffer = buffer;
		this.bufferHeader = bufferHeader;
		this.seqNumber = seqNumber;
	}
	
	public Buffer getBuffer() {
		return buffer;
	}
	
	public int getHeader() {
		return bufferHeader;
	}
	
	public int getSequenceNumber() {
		return seqNumber;
	}
	
	/**
	 * The flag test is delegated to BufferUtils.is on the stored header.
	 */
	public boolean is(int flags) {
		return BufferUtils.is(bufferHeader, flags);
	}

	public String toString() {
		return "SeqNum: " + seqNumber + ", Header: " + bufferHeader
				+ ", Position: " + buffer.position() + "(" + buffer.offset() + ","
				+ buffer.limit() + ")";
	}
	
}
