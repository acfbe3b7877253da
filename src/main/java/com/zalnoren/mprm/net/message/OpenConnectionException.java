package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Thrown when a connection cannot be opened or accepted, for example when an
 * {@link com.zalnoren.mprm.net.transport.AcceptTransportConnectionAuthority} refuses it.
 *
 */
public class OpenConnectionException extends IOException {

	public OpenConnectionException() {
		super();
	}

	public OpenConnectionException(String message) {
		super(message);
	}
}
