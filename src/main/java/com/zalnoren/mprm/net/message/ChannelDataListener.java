package com.zalnoren.mprm.net.message;

/**
 * Listener to register for receiving asynchronously channel data.
 * The reference to the channel is provided to the method invoked on
 * the <code>ChannelDataListener</code>.
 *
 */
public interface ChannelDataListener {

    /**
     * Invoked when data is available to be read from the channel
     * which is registered with this  <code>ChannelDataListener</code>.
     *
     * @param channel
     *            Channel to be read from.
    **/
    public void dataAvailable(Channel channel);
}
