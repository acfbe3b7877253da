package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/** Represents a response packet. */
public class SendResponsePacketImpl extends SendPacketImpl {
	private boolean dispatchingFinished;
	private volatile boolean asyncProccesingMode = false;
	private Buffer requestBuffer;
	private int beginPos;

	/**Creates a response packet.
	 * @param connection The connection over which the packet is send.
	 * @throws IOException If some network error occurs.
	 */
	public SendResponsePacketImpl(ConnectionImpl connection) throws IOException {
		super(connection, false);
	}

	/** Creates a response packet for small request. */
	public SendResponsePacketImpl(ConnectionImpl connection, Buffer requestBuffer) throws IOException {
		super(connection, requestBuffer);
	}

	/** @see com.zalnoren.mprm.net.impl.message.SendPacketImpl#sendStreamFinished()  */
	protected void sendStreamFinished() {
		Buffer requestBuffer;
		boolean dispatchingFinished;
		int beginPos;
		// Fields are copied under the lock and acted on outside it, so the continuation job and
		// the superclass call never run while this monitor is held. Clearing sendInputStream first
		// ends the async write seen by isAsyncWritingActive.
		synchronized (this) {
			this.sendInputStream = null;
			requestBuffer = this.requestBuffer;
			dispatchingFinished = this.dispatchingFinished;
			// With no parked request and dispatching still open, only the stream is cleared; the
			// response is completed later by dispatchingFinished.
			if (requestBuffer == null && !dispatchingFinished)
				return;
			// The parked request is taken once, so its continuation is scheduled at most once.
			this.requestBuffer = null;
			beginPos = this.beginPos;
		}
		try {
			// A parked request takes precedence: the response is not finished in this call even if
			// dispatching has already finished.
			if (requestBuffer != null) {
				connection.endPoint.execute(new ContinueDispatchingJob(connection, requestBuffer, beginPos, this));
			}
			else if (dispatchingFinished)
				super.sendStreamFinished();
		}
		catch (IOException ioe) {
			connection.endPoint.log.error(ioe.toString(), ioe);
			// A failure to continue or finish cancels the whole response after logging.
			cancel0();
			return;
		}
	}

	/**Called when all messages are handled by application. No more messages will be added to response.
	 * @param sendEvenIfEmpty whether the response is sent even if it contains no messages
	 * @throws IOException If some network error occurs.
	 */
	protected void dispatchingFinished(boolean sendEvenIfEmpty) throws IOException {
		synchronized (this) {
			// The flag is set before the check so that, if an async write is active,
			// sendStreamFinished sees it and completes the response when the write ends.
			dispatchingFinished = true;
			// if async writing is currently active...
			if (sendInputStream != null)
				return;
		}
		// In async mode the final send or discard is left to sendPacket.
		if (asyncProccesingMode)
			return;
		// A closed connection, or an empty response the caller did not ask to send, drops the
		// buffer instead of sending.
		if (connection.isClosed() || (!sendEvenIfEmpty && getSize() <= 0))
			discardBuffer0();
		else
			super.flushSendStream(false);
	}

	protected synchronized boolean isAsyncWritingActive() {
		return sendInputStream != null;
	}

	/**
	 * Parks the request while an async write runs; otherwise dispatches it now. For a sync
	 * response the last two bytes of the request are left out of the dispatched range.
	 */
	protected void continueDispatchingWhenAsyncWritingFinishes(Buffer request, int beginPos) throws IOException {
		synchronized (this) {
			if (sendInputStream != null) {
				// async writing is active, continue dispatching when it finishes
				requestBuffer = request;
				this.beginPos = beginPos;
				return;
			}
		}
		// async writing is not active, continue dispatching immediately
		connection.dispatchSmallPacket(request, syncResponse, beginPos, syncResponse ? request.limit() - 2 : request.limit(), this);
	}

	/**
	 * Flushes before dispatching has finished are ignored, so partial responses are not sent
	 * early.
	 */
	protected void flushSendStream(boolean blocking) throws IOException {
		if (dispatchingFinished)
			super.flushSendStream(blocking);
	}

	/**
	 * @see com.zalnoren.mprm.net.message.Message#cancel()
	 */
	public void cancel() {
		throw new IllegalStateException("Can't cancel - the caller is not the owner of the package. Use Message.cancel() instead!");
	}

	/** Returns a text representation of this object. */
	public String toString() {
		return "Response " + super.toString();
	}
	
	/**
	 * After this, dispatchingFinished no longer sends; sendPacket must be called to send or
	 * discard the response.
	 */
	public void switchToAsyncProcessing() {
		asyncProccesingMode = true;
	}

	/**
	 * Outside async mode this does nothing. It returns null in every case.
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
