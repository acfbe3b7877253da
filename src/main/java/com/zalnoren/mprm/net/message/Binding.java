package com.zalnoren.mprm.net.message;

/**
 * Binding is used after {@link CommunicationService#bind(String)} method. Used
 * to get the client URL which can be send to possible client and to
 * close the listening end point.
 *
 */
public interface Binding {

    /**
     * Gets client URL.
     * @param localHost
     * @return Client URL.
     */
    public String getClientURL(String localHost);
	
    /**
     * Closes the listening end point.
     */
    public void close();

}
