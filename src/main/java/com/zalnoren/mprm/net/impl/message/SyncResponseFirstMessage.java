package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
 * First message of a small sync response. When it is read or canceled, the rest of the same buffer
 * is dispatched on the endpoint executor as a new request.
 */
public class SyncResponseFirstMessage extends ReceivedMessageImpl implements Runnable {
	private ConnectionImpl connection;
	private Buffer buffer;
	private boolean readInConstructor;

	public SyncResponseFirstMessage(ConnectionImpl connection, Buffer buffer, int position, int limit) throws IOException {
		super(buffer, position, limit);
		this.connection = connection;
		this.buffer = buffer;
		if (readInConstructor) {
			finished();
		}
	}

	/** @see com.zalnoren.mprm.net.message.Message#cancel() */
	public void cancel() {
		// Canceling counts as finishing, so the remaining messages are still dispatched.
		finished();
	}

	/** @see com.zalnoren.mprm.net.impl.message.ReceivedMessageImpl#finished() */
	protected void finished() {
		// A message with no data is read to its end by the super constructor, before connection
		// is set; the constructor then finishes it.
		if (connection == null) {
			readInConstructor = true;
			return;
		}
		connection.endPoint.log.debug("Reading of first sync message finished! Continue to dispatch the other messages.");
		connection.endPoint.execute(this);
	}

	public void run() {
		try {
			// Starts two bytes past the first message's limit and excludes the buffer's last two
			// bytes. It is dispatched as a non-sync request.
			connection.dispatchSmallPacket(buffer, false, ris.getLimit() + 2, buffer.limit() - 2, new SendResponsePacketImpl(connection));
		}
		catch (IOException ioe) {
			connection.endPoint.log.error(ioe.toString(), ioe);
		}
	}
}
