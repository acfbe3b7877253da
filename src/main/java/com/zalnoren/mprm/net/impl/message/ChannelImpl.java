package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.ChannelCloseListener;
import com.zalnoren.mprm.net.message.ChannelDataListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageReaderListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * End-point implementation of a data channel.
 */
public class ChannelImpl extends SyncResponseChunked implements Channel {
	
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	
	private String name;
	private ChannelOutputStream out;
	private ChannelInputStream in;
	private ChannelCloseListener closeListener;

	/**
	 * Creates a new channel for the specified input parameters.
	 * The outgoing {@link #out} stream is the given sync request;
	 * the {@link #in} stream is allocated when a message is dispatched.
	 * @param connection the connection to be set.
	 * @param syncRequest the outgoing channel stream.
	 * @throws IOException if something goes wrong.
	 */
	public ChannelImpl(ConnectionImpl connection, SendOutputStream syncRequest) throws IOException {
		// The response is matched by the request's own packet id.
		super(connection, syncRequest.getPacketId(), syncRequest);
		// syncRequest must be a ChannelOutputStream or this cast throws ClassCastException.
		out = (ChannelOutputStream)syncRequest;
	}
	
	/**
	 * Creates a new channel for the specified input parameters.
	 * A shared {@link #in} buffer is allocated at first internal request
	 * (i.e. the first channel open request is triggered).
	 * @param connection the connection object.
	 * @param packetId the open request ID.
	 * @throws IOException if something goes wrong.
	 */
	public ChannelImpl(ConnectionImpl connection, int packetId) throws IOException {
		// out stays null here, which is how dispatchMessageToApplication0 recognizes a remotely
		// initiated channel.
		super(connection, packetId, null);
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public Connection getConnection() {
		return connection;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/*
	 * Converts to MessageReaderListener. All the data handling is done internally.
	 */
	public void setChannelDataListener(ChannelDataListener cdl) {
		// Close notifications are delivered only when the data listener also implements
		// ChannelCloseListener.
		if (cdl instanceof ChannelCloseListener) {
			closeListener = (ChannelCloseListener) cdl;
		}
		
		try {
			// A failure to register the listener is logged, not rethrown to the caller.
			setMessageReaderListener(null, new ChannelListenerAdapter(this, cdl));
			// Data that arrived before the listener was set starts the async reader now.
			synchronized (this) {
				if (available() > 0) {
					notifyAsyncReader();
				}
			}
		} catch (IOException e) {
			connection.endPoint.log.error(e.toString(), e);
		}
	}
	
	public void writeStream(InputStream is) throws IOException {
		out.sendFromInputStream(is);
	}

	/**
	 * Closes the outgoing and the incoming streams of the channel. Readers blocked on the
	 * incoming stream are woken and get an IOException.
	 */
	public void close() {
		try {
			out.close();
		} catch (IOException e) {}
		aborted();
	}

	@Override
	protected void setDispatchingMessageState(int state) {
		this.state = state;
		if (in == null)
			in = new ChannelInputStream(this);
	}

	@Override
	protected void dispatchMessageToApplication0() throws IOException {
		if (out == null) { // remotely initiated channel (no out buffer is initialized):
			connection.endPoint.log.debug("Dispatcing channel open request....");
			// The reply stream is bound to the open request's packet id before the application
			// sees the channel, so it can write immediately.
			out = new ChannelOutputStream(connection, packetId);
			connection.dispatchChannel(this);
		}
		else { // synchronous channel open response (out stream has been initiated in constructor):
			// Locally opened channel: this received message completes the pending open request.
			out.setSyncResponse(this);
		}
	}

	/*
	 * Internal implementation of the application-message listener.
	 */
	protected class ChannelListenerAdapter implements MessageReaderListener {
		ChannelDataListener listener;
		Channel channel;

		ChannelListenerAdapter(Channel channel, ChannelDataListener listener) {
			this.channel = channel;
			this.listener = listener;
		}

		public void dataReceived(Message message) {
			listener.dataAvailable(channel);
		}
	}

	void notifyClosed() {
		if (closeListener != null) {
			closeListener.channelClosed(this);
		}
	}
	
	protected void releaseReceivedBuffers() {
		super.releaseReceivedBuffers();
		// The close listener runs after the base class has released the received buffers.
		notifyClosed();
	}
	
}
