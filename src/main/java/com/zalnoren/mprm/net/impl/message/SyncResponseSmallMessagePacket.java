/*
 * Serves a sync response holding exactly one message as a packet whose only message is the object
 * itself, read from a buffer region. It reports size 1, returns itself once from getNextMessage
 * and for index 0, and rejects adding, sending, flushing and async processing. Cancelling finishes
 * the stream and drops its buffer.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallMessagePacket extends ReceivedMessageImpl implements Packet {
	/**
	 * Set by the first getNextMessage; after that hasMoreMessages is false and another call
	 * throws. getMessage(0) does not set it.
	 */
	private boolean messageGot;
	private final Connection connection;

	public SyncResponseSmallMessagePacket(Buffer buffer, int position, int limit, Connection connection)
			throws IOException {
		super(buffer, position, limit);
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public Message getMessage(int n) {
		if (n == 0)
			return this;

		return null;
	}

	public int getSize() {
		return 1;
	}

	public boolean hasMoreMessages() throws IOException {
		return !messageGot;
	}

	public Message getNextMessage() throws IOException {
		if (messageGot)
			throw new IOException("No more messages in the packet.");
		messageGot = true;
		return this;
	}

	public Message beginMessage(int type) throws IOException {
		throw new IllegalStateException("Can't add messages to response packet.");
	}

	public Message beginMessage(String type) throws IOException {
		throw new IllegalStateException("Can't add messages to response packet.");
	}

	public void addMessage(Message message) {
		throw new IllegalStateException("Can't add messages to response packet.");
	}

	public Packet sendPacket() {
		throw new IllegalStateException("Can't send a response packet.");
	}

	public void flushMessages() {
		throw new IllegalStateException("Can't flush a response packet.");
	}

	/** @see com.zalnoren.mprm.net.message.Message#cancel() */
	public void cancel() {
		// The stream is finished first, then its buffer reference is dropped.
		finished();
		ris.nullBuffer();
	}

	/** @see com.zalnoren.mprm.net.impl.message.ReceivedMessageImpl#finished() */
	protected void finished() {
		ris.finished();
	}

	public void switchToAsyncProcessing() {
		throw new UnsupportedOperationException();
	}
}
