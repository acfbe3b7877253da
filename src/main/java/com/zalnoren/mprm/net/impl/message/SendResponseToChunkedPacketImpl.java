package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Packet;

import java.io.IOException;

/** Represents a response packet. */
public class SendResponseToChunkedPacketImpl extends SendPacketImpl {
	private boolean dispatchingFinished;
	private volatile boolean asyncProccesingMode = false;
	private ChunkedReceivePacket requestPacket;

	/**
	 * Creates a response packet to a chunked request.
	 * 
	 * @param connection
	 *            The connection over which the packet is send.
	 * @throws IOException
	 *             If some network error occurs.
	 */
	public SendResponseToChunkedPacketImpl(ConnectionImpl connection) throws IOException {
		super(connection, false);
	}

	/** @see com.zalnoren.mprm.net.impl.message.SendPacketImpl#sendStreamFinished() */
	protected void sendStreamFinished() {
		ChunkedReceivePacket requestPacket;
		boolean dispatchingFinished;
		// Same lock discipline as the small-request response: copy under the lock, act outside it.
		synchronized (this) {
			this.sendInputStream = null;
			requestPacket = this.requestPacket;
			dispatchingFinished = this.dispatchingFinished;
			// Nothing parked and dispatching still open: only the async write is marked as ended.
			if (requestPacket == null && !dispatchingFinished)
				return;
			this.requestPacket = null;
		}
		try {
			// A parked request packet resumes dispatching first; finishing waits for a later call.
			if (requestPacket != null) {
				requestPacket.continueDispatching();
			} else if (dispatchingFinished)
				super.sendStreamFinished();
		} catch (IOException ioe) {
			connection.endPoint.log.error(ioe.toString(), ioe);
			cancel0();
			return;
		}
	}

	/**
	 * Called when all messages are handled by application. No more messages will be
	 * added to response.
	 * 
	 * @throws IOException
	 *             If some network error occurs.
	 */
	protected void dispatchingFinished() throws IOException {
		synchronized (this) {
			dispatchingFinished = true;
			// if async writing is currently active...
			if (sendInputStream != null)
				return;
		}
		if (asyncProccesingMode)
			return;
		// Unlike the small-request variant, there is no closed-connection check here; a sync
		// response is sent even when empty.
		if (!isSyncResponse() && getSize() <= 0)
			discardBuffer0();
		else
			flushSendStream(false);
	}

	protected synchronized boolean isAsyncWritingActive() {
		return sendInputStream != null;
	}

	/**
	 * Parks the request packet while an async write runs, so its next messages are dispatched only
	 * after the write ends.
	 */
	protected void continueDispatchingWhenAsyncWritingFinishes(ChunkedReceivePacket packet) throws IOException {
		synchronized (this) {
			if (sendInputStream != null) {
				// async writing is active, continue dispatching when it finishes
				requestPacket = packet;
				return;
			}
		}
		// async writing is not active, continue dispatching immediately
		packet.continueDispatching();
	}

	/**
	 * Flushes are ignored until dispatching has finished.
	 */
	protected void flushSendStream(boolean blocking) throws IOException {
		if (dispatchingFinished)
			super.flushSendStream(blocking);
	}

	/**
	 * @see com.zalnoren.mprm.net.message.Message#cancel()
	 */
	public void cancel() {
		throw new IllegalStateException(
				"Can't cancel - the caller is not the owner of the package. Use Message.cancel() instead!");
	}

	/** Returns a text representation of this object. */
	public String toString() {
		return "Response To Chunked Request " + super.toString();
	}

	public void switchToAsyncProcessing() {
		asyncProccesingMode = true;
	}

	/**
	 * Outside async mode this does nothing; in async mode it performs the send or discard skipped
	 * by dispatchingFinished. Returns null in every case.
	 */
	public Packet sendPacket() throws IOException {
		if (asyncProccesingMode) {
			if (connection.isClosed() || (!isSyncResponse() && getSize() <= 0))
				discardBuffer0();
			else
				super.flushSendStream(false);
		}
		return null;
	}
}
