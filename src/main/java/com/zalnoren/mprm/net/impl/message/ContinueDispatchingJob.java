/*
 * Runnable that resumes dispatching a request buffer from a saved start position into a given
 * response packet. If dispatching fails with an IOException, the error goes to the end point's log
 * and the response packet is cancelled.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

class ContinueDispatchingJob implements Runnable {

    private ConnectionImpl connection;
    private Buffer requestBuffer;
    private int beginPos;
    private SendResponsePacketImpl responsePacket;

    ContinueDispatchingJob(ConnectionImpl connection, Buffer requestBuffer, int beginPos, SendResponsePacketImpl responsePacket) {
        this.connection = connection;
        this.requestBuffer = requestBuffer;
        this.beginPos = beginPos;
        this.responsePacket = responsePacket;
    }

    public void run() {
        boolean syncResponse = responsePacket.isSyncResponse();
        try {
            // For sync responses the end is limit() - 2, so the buffer's last two bytes are left
            // out of the dispatched range.
            connection.dispatchSmallPacket(
                    requestBuffer,
                    syncResponse,
                    beginPos,
                    syncResponse ? requestBuffer.limit() - 2 : requestBuffer.limit(),
                    responsePacket);
        } catch (IOException e) {
            connection.endPoint.log.error(e.toString(), e);
            responsePacket.cancel0();
        }
    }
}
