/*
 * Hands the first message of a chunked sync response to the waiting sender through
 * setSyncResponse, and dispatches every later message the normal way. Once that first message is
 * read to its end, chunked or single, or is cancelled while being dispatched, the packet moves on
 * and dispatches the next message. firstMessage makes this special handling fire once.
 */
package com.zalnoren.mprm.net.impl.message;

import java.io.IOException;

public class SyncResponseChunkedMessage extends SyncResponseChunked {
	private boolean returnedToCaller = false;
	private boolean firstMessage = true;

	SyncResponseChunkedMessage(ConnectionImpl connection, int packetId, SendOutputStream syncRequest) throws IOException {
		super(connection, packetId, syncRequest);
	}

	/** @see com.zalnoren.mprm.net.impl.message.ChunkedReceivePacket#dispatchMessageToApplication() */
	protected void dispatchMessageToApplication() {
		// returnedToCaller is set before the hand-off, so only the first dispatched message
		// reaches the sync caller.
		if (!returnedToCaller) {
			returnedToCaller = true;
			syncRequest.setSyncResponse(currentMessage);
		}
		else
			super.dispatchMessageToApplication();
	}

	protected void setReadingChunkedMessageFinished() {
		super.setReadingChunkedMessageFinished();
		if (firstMessage) {
			firstMessage = false;
			continueWithNextMessages();
		}
	}

	protected void setReadingSingleMessageFinished() {
		super.setReadingSingleMessageFinished();
		if (firstMessage) {
			firstMessage = false;
			continueWithNextMessages();
		}
	}

	void cancelCurrentMessage(final ChunkedReceiveMessageImpl message) {
		synchronized (this) {
			if (!firstMessage) {
				super.cancelCurrentMessage(message);
				return;
			}

			if (message != currentMessage)
				return;

			// Cleared first so the first-message handling is not applied to this message again.
			firstMessage = false;
			message.invalidate(true);
			switch (getState()) {
			case DISPATCHING_CHUNKED_MESSAGE:
			case DISPATCHING_SINGLE_MESSAGE:
				try {
					skipEndOfMessage();
				}
				catch (IOException ioe) {
					connection.endPoint.log.error(ioe.toString(), ioe);
					cancel();
				}
				// If skipping left a next message ready for dispatch, the break leads to
				// dispatching it outside the lock; otherwise control falls into default and
				// returns.
				if (state == DISPATCHING_CHUNKED_MESSAGE || state == DISPATCHING_SINGLE_MESSAGE)
					break;

			default:
				return;
			}
		}
		dispatchMessageToApplication();
	}

	private void continueWithNextMessages() {
		if (connection.endPoint.log.isDebugOn())
			connection.endPoint.log.debug("Start to dispatch remaining messages from the sync response packet");
		try {
			moveToNextMessage();
			if (state == DISPATCHING_CHUNKED_MESSAGE || state == DISPATCHING_SINGLE_MESSAGE)
				dispatchMessageToApplication();
		}
		catch (Exception ioe) {
			connection.endPoint.log.error(ioe.toString(), ioe);
			cancel();
		}
	}

}
