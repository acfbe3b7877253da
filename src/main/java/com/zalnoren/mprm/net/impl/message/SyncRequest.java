package com.zalnoren.mprm.net.impl.message;

/**
 * Holds the state and the result of a synchronous request.
 */
public class SyncRequest
{
  int packetId;
  boolean isMessage;
  boolean acknowledged;
  String error;
  Object response;

  /**
   * Only the id and the message flag are set here; the other fields start false or null.
   */
  public SyncRequest (int packetId, boolean isMessage)
  {
    this.packetId = packetId;
    this.isMessage = isMessage;
  }
}
