/*
 * Stand-in for the maker's transports, which are not to be had: a small socket transport bundle.
 */
package com.zalnoren.mprm.stubs.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import com.zalnoren.mprm.net.transport.BasicBuffer;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.mprm.net.transport.TransportProperties;
import com.zalnoren.mprm.net.transport.URLParser;

/**
 * A socket carrying length-prefixed frames. One reader thread hands each frame to the listener
 * and reports the end of the socket.
 */
public class SocketConnection implements TransportConnection, TransportProperties, Runnable {

	static final String SCHEME = "socket";

	/**
	 * Capacity of an output buffer; larger messages are sent in several frames.
	 */
	static final int FRAME_CAPACITY = 1024;

	private Socket socket;
	private String url;
	private DataOutputStream out;
	private TransportListener listener;
	private Object context;
	private volatile boolean closed;

	public SocketConnection(String host, int port, String url) throws IOException {
		this(new Socket(host, port));
		this.url = url;
	}

	SocketConnection(Socket socket) throws IOException {
		this.socket = socket;
		socket.setTcpNoDelay(true);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public void setup(TransportListener listener) throws IOException {
		this.listener = listener;
		new Thread(this, "socket reader " + getURL()).start();
	}

	public void run() {
		int code;
		String message;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				listener.dataReceived(this, new BasicBuffer(frame), getBufferedOutput());
			}
		} catch (IOException e) {
			if (closed) {
				code = TransportListener.USER_CLOSE;
				message = "Connection closed.";
			} else if (e instanceof EOFException) {
				code = TransportListener.OTHER_SIDE_USER_CLOSE;
				message = "Connection closed by the other side.";
			} else {
				code = TransportListener.SYSTEM_FAILURE;
				message = e.toString();
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
		closed = true;
		listener.connectionClosed(this, code, message);
	}

	void send(byte[] data, int off, int len) throws IOException {
		synchronized (out) {
			out.writeInt(len);
			out.write(data, off, len);
			out.flush();
		}
	}

	public Buffer getBufferedOutput() throws IOException {
		if (closed) {
			throw new IOException("Connection is closed.");
		}
		return new FrameBuffer(this);
	}

	public String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public void setConnectionContext(Object context) {
		this.context = context;
	}

	public Object getConnectionContext() {
		return context;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getURL() {
		String host = url != null ? URLParser.getHost(url) : getAddress();
		return SCHEME + "://" + host + ":" + getPort();
	}

	public String getPort() {
		return String.valueOf(socket.getPort());
	}

	public String getTransportType() {
		return SCHEME;
	}

	public Object getConnectionProperty(String key) {
		return url != null ? URLParser.getParameter(url, key) : null;
	}

	public void close() throws IOException {
		closed = true;
		socket.close();
	}

	/**
	 * Output buffer whose finish sends what was written as one frame.
	 */
	static class FrameBuffer extends BasicBuffer {
		private SocketConnection conn;

		FrameBuffer(SocketConnection conn) {
			super(FRAME_CAPACITY);
			this.conn = conn;
		}

		public void finish() throws IOException {
			if (finished()) {
				return;
			}
			super.finish();
			if (pos > off) {
				conn.send(packet, off, pos - off);
			}
		}
	}
}
