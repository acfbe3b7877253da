package com.zalnoren.mprm.net.message;

/**
 * Listener to register for closing channels.
 * The reference to the closed channel is provided to the method invoked on
 * the <code>ChannelCloseListener</code>.
 *
 */
public interface ChannelCloseListener {

    /**
     * Invoked when a channel that was registered in this
     * <code>ChannelCloseListener</code> is closed either by the other party
     * or by the {@link Channel#close()} method.
     *
     * @param channel
     *            channel Channel that was closed.
    **/
    public void channelClosed(Channel channel);
}
