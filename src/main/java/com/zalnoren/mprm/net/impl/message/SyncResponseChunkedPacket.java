/*
 * Presents a chunked sync response as a Packet the caller pulls from: the first dispatch hands the
 * whole packet to the waiting request, then the caller uses hasMoreMessages and getNextMessage.
 * The receiving side raises messageNum and calls notifyAll whenever a message becomes ready or the
 * packet ends, while readingMessageNum counts messages already taken. The pull methods wait on
 * this object until a ready, untaken message exists or the state ends the loop. Adding, sending,
 * flushing and async processing are rejected with exceptions.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.EOFException;
import java.io.IOException;

public class SyncResponseChunkedPacket extends SyncResponseChunked implements Packet {
	/**
	 * Counts messages that reached a dispatching state.
	 */
	private int messageNum = 0;
	private boolean returnedToCaller = false;
	/**
	 * Counts messages returned by getNextMessage; equal to messageNum when no untaken message is
	 * ready.
	 */
	private int readingMessageNum = 0;

	SyncResponseChunkedPacket(ConnectionImpl connection, int packetId, SendOutputStream syncRequest) throws IOException {
		super(connection, packetId, syncRequest);
	}

	/** @see com.zalnoren.mprm.net.impl.message.ChunkedReceivePacket#dispatchMessageToApplication() */
	protected void dispatchMessageToApplication() {
		if (!returnedToCaller) {
			returnedToCaller = true;
			syncRequest.setSyncResponse(this);
		}
		connection.endPoint.log.debug("------------> dispatchMessageToApplication: ");
	}

	protected void setDispatchingMessageState(int state) {
		super.setDispatchingMessageState(state);
		messageNum++;
		// Wakes callers blocked in hasMoreMessages or getNextMessage.
		notifyAll();
		connection.endPoint.log.debug("------------> set dispatching message state: " + state);
	}

	protected void packetFinished() {
		super.packetFinished();
		notifyAll();
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Only the message last taken or the next one can be reached: after two are taken, n = 1
	 * returns currentMessage, n = 2 pulls and may block, any other n gives null. An IOException,
	 * including the end-of-packet EOFException, also gives null.
	 */
	public Message getMessage(int n) {
		if (n == readingMessageNum - 1)
			return this.currentMessage;

		if (n == readingMessageNum) {
			try {
				return getNextMessage();
			}
			catch (IOException e) {
				return null;
			}
		}

		return null;
	}

	public int getSize() {
		// With every ready message taken, hasMoreMessages blocks until another is ready or the
		// packet ends, so the returned count includes a pending message.
		if (readingMessageNum == messageNum) {
			try {
				hasMoreMessages();
			}
			catch (Exception e) {
				connection.endPoint.log.error(e.toString(), e);
			}
		}

		return messageNum;
	}

	public boolean hasMoreMessages() throws IOException {
		synchronized (this) {
			// Waiting and buffering states wait for a notify, and interrupts are swallowed. In the
			// dispatching states an untaken message ends the loop, otherwise its rest is skipped.
			// The reading-finished states advance, PACKET_FINISHED means no more messages and
			// PACKET_ABORTED throws.
			for (;;) {
				switch (getState()) {
				case WAITING_MESSAGE_START:
				case BUFFERING_CHUNKED_MESSAGE:
				case WAITING_NEXT_MESSAGE_CHUNK:
				case WAITING_END_OF_CHUNKED_MESSAGE:
					connection.endPoint.log.debug("------------> To wait in state: " + getState());
					try {
						wait();
					}
					catch (InterruptedException e) {
					}
					break;

				case DISPATCHING_CHUNKED_MESSAGE:
				case DISPATCHING_SINGLE_MESSAGE:
					if (readingMessageNum < messageNum)
						return true;

					// The caller already took this message, so its unread rest is skipped to reach
					// the next one.
					skipEndOfMessage();
					break;

				case READING_CHUNKED_MESSAGE_FINISHED:
				case READING_SINGLE_MESSAGE_FINISHED:
					moveToNextMessage();
					break;

				case PACKET_FINISHED:
					return false;

				case PACKET_ABORTED:
					throw new IOException("Sending of packet is aborted by peer.");
				}
			}
		}
	}

	public Message getNextMessage() throws IOException {
		synchronized (this) {
			for (;;) {
				switch (getState()) {
				case WAITING_MESSAGE_START:
				case BUFFERING_CHUNKED_MESSAGE:
				case WAITING_NEXT_MESSAGE_CHUNK:
				case WAITING_END_OF_CHUNKED_MESSAGE:
					connection.endPoint.log.debug("------------> To wait in state: " + getState());
					try {
						wait();
					}
					catch (InterruptedException e) {
					}
					break;

				case DISPATCHING_CHUNKED_MESSAGE:
				case DISPATCHING_SINGLE_MESSAGE:
					if (readingMessageNum < messageNum) {
						// Marks the current message as taken, so a second call skips it instead of
						// returning it again.
						readingMessageNum++;
						return currentMessage;
					}

					skipEndOfMessage();
					break;

				case READING_CHUNKED_MESSAGE_FINISHED:
				case READING_SINGLE_MESSAGE_FINISHED:
					moveToNextMessage();
					break;

				case PACKET_FINISHED:
					// End of packet is signalled with EOFException, which is distinct from the
					// abort in PACKET_ABORTED.
					throw new EOFException("Packet finished.");

				case PACKET_ABORTED:
					throw new IOException("Sending of packet is aborted by peer.");
				}
			}
		}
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

	/** @see com.zalnoren.mprm.net.impl.message.ChunkedReceivePacket#cancelCurrentMessage(com.zalnoren.mprm.net.impl.message.ChunkedReceiveMessageImpl) */
	protected void cancelCurrentMessage(final ChunkedReceiveMessageImpl message) {
		synchronized (this) {
			// A reference to an earlier message is ignored.
			if (message != currentMessage)
				return;

			message.invalidate(true);
			switch (getState()) {
			case DISPATCHING_CHUNKED_MESSAGE:
			case DISPATCHING_SINGLE_MESSAGE:
				try {
					skipEndOfMessage();
				}
				catch (IOException ioe) {
					connection.endPoint.log.error(ioe.toString(), ioe);
					cancel();
				}
				// No dispatch follows; the next message is reached when the caller pulls it.
				break;

			default:
				return;
			}
		}
	}

	public void switchToAsyncProcessing() {
		throw new UnsupportedOperationException();
	}
}
