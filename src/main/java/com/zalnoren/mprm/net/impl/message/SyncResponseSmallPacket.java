/*
 * Reads a small sync response straight from the request buffer, creating a message view over each
 * message on demand. Each message is followed by a two-byte size; the buffer's last two bytes lie
 * outside the messages (endPos is limit - 2), and beginPos moves past each message and its size
 * field. hasMoreMessages finishes the request buffer once no message is left, and cancel does too.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallPacket implements Packet {
	private int beginPos;
	private final int endPos;
	/**
	 * Starts at -1; getSize adds one for the taken messages and one more if another is left, so
	 * after one message with more left it returns 2.
	 */
	private int currentMessageNum = -1;
	private final Buffer request;
	private Message currentMessage;
	private boolean canceled;
	private final ConnectionImpl connection;

	public SyncResponseSmallPacket(Buffer request, ConnectionImpl connection) {
		this.request = request;
		this.beginPos = request.position();
		this.endPos = request.limit() - 2;
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public Message getMessage(int n) {
		if (canceled)
			return null;

		if (n == currentMessageNum)
			return currentMessage;

		if (n == currentMessageNum + 1) {
			try {
				return getNextMessage();
			}
			catch (IOException e) {
				connection.endPoint.log.error(e.toString(), e);
				return null;
			}
		}

		return null;
	}

	public int getSize() {
		if (hasMoreMessages())
			return currentMessageNum + 2;
		else
			return currentMessageNum + 1;
	}

	public boolean hasMoreMessages() {
		if (canceled)
			return false;

		boolean result = beginPos < endPos;
		if (!result) {
			try {
				request.finish();
			}
			catch (IOException ioe) {
				connection.endPoint.log.error(ioe.toString(), ioe);
			}
		}
		return result;
	}

	public Message getNextMessage() throws IOException {
		if (canceled)
			throw new IOException("No more messages.");

		// message sizes are stored after each message; walk back from the end to find the size of the message at beginPos
		int pos = endPos;
		int messageSize = 0;
		// Example: messages of 10 and 6 bytes from 0, with sizes at 10 and 18 and endPos 20.
		// Reading 6 at 18 gives pos 12; reading 10 at 10 gives pos 0, so messageSize is 10. At
		// endPos no message is left and null is returned.
		if (beginPos >= endPos)
			return null;
		while (pos > beginPos) {
			messageSize = BufferUtils.getUnsignedShort(request, pos - 2);
			pos = pos - messageSize - 2;
		}

		currentMessage = new ReceivedMessageImpl(request, beginPos, beginPos + messageSize);
		// Skips the message and its two-byte size field, so beginPos lands on the next message's
		// start.
		beginPos += messageSize + 2;
		currentMessageNum++;
		return currentMessage;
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

	public void cancel() {
		// Set before finishing the buffer, so later calls return null or false, or throw, instead
		// of reading it.
		this.canceled = true;
		try {
			request.finish();
		}
		catch (IOException ioe) {
			connection.endPoint.log.error(ioe.toString(), ioe);
		}
	}

	public void switchToAsyncProcessing() {
		throw new UnsupportedOperationException();
	}
}
