/*
 * Captures a connection, a header, and request and response buffers at construction, then passes
 * them unchanged to the connection's small-chunk dispatch when run executes as a Runnable.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

/**
 * Dispatches a single small chunk of a request on a pool thread.
 */
public class SingleChunkDispatchJob
  implements Runnable
{
  private ConnectionImpl connection;
  private int requestHeader;
  private Buffer requestBuffer;
  private Buffer responseBuffer;

  public SingleChunkDispatchJob (ConnectionImpl connection, int header, Buffer request, Buffer output)
  {
    this.connection = connection;
    requestHeader = header;
    this.requestBuffer = request;
    responseBuffer = output;
  }

  public void run()
  {
    // Each call to run repeats this dispatch with the same captured values, since nothing is
    // cleared afterwards.
    connection.dispatchSmallChunk (requestHeader, requestBuffer, responseBuffer);
  }
}
