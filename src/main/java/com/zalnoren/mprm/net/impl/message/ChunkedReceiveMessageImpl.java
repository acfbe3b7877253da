/*
 * Presents an incoming chunked packet as a read-only Message. The first byte of the stream is the
 * type code, which init reads on first access; when it equals EXT_TYPE_CODE, a type string follows
 * and is read too. The data getters then drain whatever remains of that same stream. cancel tells
 * the packet to drop the message and invalidates the stream as canceled.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedReceiveMessageImpl extends Message {
	private final ChunkedMessageInputStream is;
	private final ChunkedReceivePacket packet;

	public ChunkedReceiveMessageImpl(ChunkedReceivePacket packet) {
		// -1 marks the header as not yet read for init.
		typeCode = -1;
		this.packet = packet;
		is = new ChunkedMessageInputStream(packet, this);
	}

	public String getType() {
		init();
		return type;
	}

	public int getTypeCode() {
		init();
		return typeCode;
	}

	/**
	 * Setters do nothing because this message is only received.
	 */
	public void setData(byte[] data) {
	}

	/**
	 * Drains the remaining data after the type header, so a second call returns an empty array.
	 * IOException is logged and yields null.
	 */
	public byte[] getData() {
		init();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buff[] = new byte[2048];
			int n;
			while ((n = inBuff.read(buff)) != -1)
				out.write(buff, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			packet.connection.endPoint.log.error(e.toString(), e);
			return null;
		}
	}

	public void setData(String data) {
	}

	public String getDataAsString() {
		init();
		try {
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = inBuff.read(chunk)) != -1) {
				buff.write(chunk, 0, n);
			}
			// Decodes with the platform default charset.
			return new String(buff.toByteArray());
		} catch (IOException e) {
			packet.connection.endPoint.log.error(e.toString(), e);
			return null;
		}
	}

	public int getSize() {
		// Size is not tracked, so this always returns 0.
		return 0;
	}

	public DataOutputStream getOutput() {
		// not supported
		return null;
	}

	public DataInputStream getInput() {
		init();
		return inBuff;
	}

	public void send(InputStream is) throws IOException {
		throw new RuntimeException("Cannot sent via received message.");
	}

	public void addMessageReaderListener(MessageReaderListener messageListener) throws IOException {
		init();
		packet.setMessageReaderListener(this, messageListener);
	}

	public void cancel() {
		packet.connection.endPoint.log.debug("Cancel current chunked message.");
		// The packet is told first, then the stream is detached, so any further reads throw
		// MessageCanceledException.
		packet.cancelCurrentMessage(this);
		invalidate(true);
	}
	

	private void init() {
		// If the stream is already at its end, read returns -1, which leaves typeCode at -1, so
		// init reads again on the next call.
		if (typeCode == -1) {
			try {
				inBuff = new DataInputStream(is);
				typeCode = inBuff.read();
				if (typeCode == EXT_TYPE_CODE)
					type = BufferUtils.readMessageType(inBuff);
			} catch (IOException e) {
				packet.connection.endPoint.log.error(e.toString(), e);
				// Callers of the getters receive an unchecked exception instead of an IOException.
				throw new RuntimeException(e.toString());
			}
		}
	}
	
	protected void invalidate(boolean canceled) {
		is.invalidate(canceled);
	}

}
