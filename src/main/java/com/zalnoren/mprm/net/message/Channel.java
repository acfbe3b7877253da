package com.zalnoren.mprm.net.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel established between 2 sides. A channel can be used to send
 * byte blocks or streams of bytes.
 * <p>
 * Concurrent reads and writes can be performed on the channel
 * at the same time.
 *
 */
public interface Channel {

    /**
     * Returns the channel name.
     * @return the channel name.
     */
    public String getName();

    /**
     * Returns the connection this channel was established on.
     * @return the connection this channel was established on.
     */
    public Connection getConnection();

    /**
     * Returns the input stream used for reading data from the channel.
     * @return the input stream used for reading data from the channel.
     */
    public InputStream getInputStream();

    /**
     * Returns the output stream used for writing data into the channel.
     * @return the output stream used for writing data into the channel.
     */
    public OutputStream getOutputStream();

    /**
     * Writes all data from the stream to the channel.
     *
     * @param stream
     *            the stream to write
     * @throws IOException
     *             if transport or i/o error occurs
     */
    public void writeStream(InputStream stream) throws IOException;

    /**
     * Closes the channel.
     * <p/>
     * All threads blocked on read or write operations on this
     * channel will be unblocked with {@link IOException}.
     */
    public void close();

    /**
     * Setting an {@link ChannelDataListener} to asynchronously
     * receive channel data.
     * @param dataListener
     *             the listener to set.
     */
    public void setChannelDataListener(ChannelDataListener dataListener);
}
