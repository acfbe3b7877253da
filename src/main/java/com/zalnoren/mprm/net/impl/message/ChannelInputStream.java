package com.zalnoren.mprm.net.impl.message;

public class ChannelInputStream extends ChunkedMessageInputStream {
	
	public ChannelInputStream(ChannelImpl channel) {
		// No message is passed; close is overridden so the base close, which would cancel the
		// message, never runs.
		super(channel, null);
	}
	
	@Override
	public void close() {
		// closing this stream is ignored.
	}
	
}
