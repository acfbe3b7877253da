package com.zalnoren.mprm.net.transport;

/**
 * Connection properties identifier.  
 *
 */
public interface TransportProperties {
    
    /**
     * Gets a connection specific property.
     * @param key Property key.
     * @return Corresponding value or null if not found.
     */
    public Object getConnectionProperty(String key); 
        
}
