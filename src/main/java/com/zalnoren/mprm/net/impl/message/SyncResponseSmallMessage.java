/*
 * A message read from a region of a received buffer that finishes its input stream once done.
 * Cancelling finishes the stream, then drops its buffer reference.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseSmallMessage extends ReceivedMessageImpl {
	public SyncResponseSmallMessage(Buffer buffer, int position, int limit) throws IOException {
		super(buffer, position, limit);
	}

	/** @see com.zalnoren.mprm.net.message.Message#cancel() */
	public void cancel() {
		finished();
		ris.nullBuffer();
	}

	/** @see com.zalnoren.mprm.net.impl.message.ReceivedMessageImpl#finished() */
	protected void finished() {
		ris.finished();
	}
}
