package com.zalnoren.mprm.net.transport;

import com.zalnoren.mprm.net.message.OpenConnectionException;

/**
 * Provision point for centralized control on accepting connection through 
 * given Transport protocol.
 */
public interface AcceptTransportConnectionAuthority {

    /**
     * Allow connection to be accepted tru the given Transport protocol
     * @param connection an Transport connection
     * @throws OpenConnectionException if the connection cannot be accepted for some reasons
     */
    public void acceptConnection(TransportConnection connection) throws OpenConnectionException;
}
