package com.zalnoren.mprm.net.message;

/**
 * Listener to register for closing connections.
 *
 */
public interface CloseListener {
    /**
     * Connection has been closed by user.
     */
    public static int USER_CLOSE = 0;

    /**
     * Connection has been closed by other side.
     */
    public static int OTHER_SIDE_USER_CLOSE = 1;

    /**
     * Connection has been closed due to abnormal system failure.
     */
    public static int SYSTEM_FAILURE = 2;

    /**
     * Other side uses different version.
     */
    public static int INCOMPATIBLE_VERSION = 3;

    /**
     * Invoked when a connection that was registered in this
     * <code>CloseListener</code> is closed either by the other party
     * or by the {@link Connection#close()} method.
     *
     * @param connection
     *            Connection that was closed.
     * @param code
     *            Connection close reason code.
     */
    public void connectionClosed(Connection connection, int code);
}
