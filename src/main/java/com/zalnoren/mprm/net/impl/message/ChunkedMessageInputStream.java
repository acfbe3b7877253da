/*
 * Streams a received chunked message by passing reads to its packet until invalidate detaches the
 * packet. After that, read returns -1 and available returns 0, or all three throw
 * MessageCanceledException if the stream was invalidated as canceled.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.MessageCanceledException;

import java.io.IOException;
import java.io.InputStream;

public class ChunkedMessageInputStream extends InputStream {
	protected ChunkedReceivePacket packet;
	private ChunkedReceiveMessageImpl message;
	private boolean canceled;
	
	public ChunkedMessageInputStream(ChunkedReceivePacket packet, ChunkedReceiveMessageImpl message) {
		this.packet = packet;
		this.message = message;
	}
	
	public int read() throws IOException {
		if (packet == null) {
			if (canceled) {
				throw new MessageCanceledException();
			}
			return -1;
		}
		return packet.read();
	}

	public int read(byte[] buff, int off, int length) throws IOException {
		if (packet == null) {
			if (canceled) {
				throw new MessageCanceledException();
			}
			return -1;
		}
		return packet.read(buff, off, length);
	}

	public int available() throws IOException {
		if (packet == null) {
			if (canceled) {
				throw new MessageCanceledException();
			}
			return 0;
		}
		return packet.available();
	}
	
	/**
	 * Closing an attached stream cancels the whole message; once the stream is detached, close
	 * does nothing.
	 */
	public void close() throws IOException {
		if (packet == null)
			return;
		message.cancel();
	}
	
	void invalidate(boolean canceled) {
		this.canceled = canceled;
		// Nulling the packet is what makes later reads end or fail.
		packet = null;
	}
	
}
