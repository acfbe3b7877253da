/*
 * Receives a chunked packet that answers a synchronous request and keeps that request's output
 * stream, so subclasses can hand the response to the sender waiting on it. A reading confirmation
 * writes a flag byte, the packet id and the sequence number into the given buffer, and is skipped
 * for numbers already confirmed.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SyncResponseChunked extends ChunkedReceivePacket {
	protected SendOutputStream syncRequest;

	SyncResponseChunked(ConnectionImpl connection, int packetId, SendOutputStream syncRequest) throws IOException {
		super(connection, packetId);
		this.syncRequest = syncRequest;
	}

	/** @see com.zalnoren.mprm.net.impl.message.ChunkedReceivePacket#sendReadingConfirmation(com.zalnoren.mprm.net.transport.Buffer, int) */
	protected void sendReadingConfirmation(Buffer buffer, int seqNum) throws IOException {
		if (connection.endPoint.log.isDebugOn())
			connection.endPoint.log.debug("Sending reading confirmation for: " + seqNum + " on last confirmed: " + lastConfirmedPacket + " last unbroken: " + lastUnbrokenPacket + " ?");
		try {
			synchronized (this) {
				// A number at or before lastConfirmedPacket returns early; check and update share
				// one lock, so two callers can't both confirm the same number.
				if (BufferUtils.lessThanOrEquals(seqNum, lastConfirmedPacket))
					return;
				lastConfirmedPacket = seqNum;
			}
	
			if (connection.endPoint.log.isDebugOn())
				connection.endPoint.log.debug("Sending reading confirmation for packet: " + packetId + " seq num: " + seqNum + " - Yes.");
			// confirmation of reading
			buffer.put(BufferUtils.PROTOCOL_BIT | BufferUtils.CONFIRM_CHUNK_BIT);
			BufferUtils.putUnsignedShort(buffer, packetId);
			BufferUtils.putUnsignedShort(buffer, seqNum);
		}
		finally {
			// Runs on the early return too, so the buffer is finished whether or not anything was
			// written to it.
			buffer.finish();
		}
	}
}
