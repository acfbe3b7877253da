package com.zalnoren.mprm.net.impl.message;

import java.io.IOException;

public class ChannelOutputStream extends SendOutputStream {

	public ChannelOutputStream(ConnectionImpl connection) throws IOException {
		super(connection, true, 4);

		chunked = true;
		chunkSeqNum = -1; // next chunk should has seqnum=0;
	}
	
	public ChannelOutputStream(ConnectionImpl connection, int packetId) throws IOException {
		super(connection, false, 4);

		chunked = true;
		chunkSeqNum = -1; // next chunk should has seqnum=0;
		// The packet id is mapped on the connection so incoming packets with this id reach this
		// stream.
		setSyncResponsePacketId(packetId);
		connection.mapPacketId(this, packetId);
	}
	
	/**
	 * Sends the buffered data as a chunk if any data was written.
	 */
	@Override
	public void flush() throws IOException {
		// Unlike close, flushing after cancel or completion is an error.
		if (canceled || sent) {
			throw new IOException("Sending aborted.");
		}
		// start sending only if more data are entered;
		// prevents sending empty first chunk.
		if (buffer.position() > buffer.offset() + 1) {
			// The first byte at offset is reserved for the chunk header, so only data beyond it
			// triggers a send.
			sendMessageChunk();
			allocateNewBuffer();
		}
	}
	
	/**
	 * Sends the final packet unless sending was canceled or already completed.
	 */
	@Override
	public void close() throws IOException {
		if (canceled || sent) {
			return;
		}
		
		// Sends the final chunk, waiting while too many chunks are unconfirmed.
		flushSendStream(true);
	}
	
	@Override
	protected void putChunkHeader() throws IOException {
		// The header byte is written in place at the buffer offset; false marks an intermediate
		// chunk.
		buffer.put(buffer.offset(), BufferUtils.makeChannelChunkHeader(sync, false));
	}
	
	@Override
	protected void putSendHeader() throws IOException {
		buffer.put(buffer.offset(), BufferUtils.makeChannelChunkHeader(sync, true));
	}
	
}
