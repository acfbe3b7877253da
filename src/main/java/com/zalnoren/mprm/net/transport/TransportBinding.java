package com.zalnoren.mprm.net.transport;

/**
 * Represents a binding for a transport. It is a {@link TransportEndPoint} with added a method
 * which returns a client URL to which it can be accessed.
 *
 */
public interface TransportBinding extends TransportEndPoint {
	
	/**
	 * Gets client URL.
	 *
	 * @return Client URL.
	 */
	public String getClientURL(String interf); 

}
