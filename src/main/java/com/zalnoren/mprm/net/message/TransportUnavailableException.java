package com.zalnoren.mprm.net.message;

import java.io.IOException;

/**
 * Thrown when connecting to a url to an unavailable transport.
 *
 */
public class TransportUnavailableException extends IOException {

	/**
	 * Extends IOException, so a general IOException handler also catches it.
	 */
	public TransportUnavailableException() {
		super();
	}

	public TransportUnavailableException(String message) {
		super(message);
	}
}
