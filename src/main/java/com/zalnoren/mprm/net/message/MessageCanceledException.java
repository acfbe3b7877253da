package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Represents an exception interrupting the reading of a {@link Message} data.<br>
 * MessageCanceledException is thrown when a {@link Message} data reading
 * is canceled explicitly by user ({@link Message#cancel()}) or if
 * the connection where the {@link Message} data is being read is closed.
 *
 */
public class MessageCanceledException extends IOException{

	/**
	 * Subclass of IOException, so callers that catch IOException also receive cancellations.
	 */
	public MessageCanceledException(String message) {
		super(message);
	}

	public MessageCanceledException() {
		super();	
	}

}
