/*
 * Maintains one message-level connection on top of a transport connection. It builds outgoing
 * messages, packets and channels, and tracks each one by a 16-bit packet id. Outgoing streams wait
 * in one id map until the peer confirms their chunks or sends a sync response. Incoming chunked
 * transfers are reassembled in a second map keyed by the same ids. dataReceived reads each
 * buffer's header byte and routes it to abort handling, sync-response handling, chunk
 * confirmation, chunk reassembly, or an end-point job; dispatchMessage then picks the internal,
 * named or control handler. closed() fails all pending work before firing the end point's close
 * event.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.HandlerRegistrationListener;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportProperties;
import com.zalnoren.util.hash.HashIntObjS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The constructor stores the instance in the transport as its connection context. dataReceived and
 * closed take buffers and close events from below, and the other public methods are the
 * caller-facing API.
 */
public class ConnectionImpl implements Connection {

  TransportConnection transportConn;

  EndPointImpl endPoint;

  /**
   * Incoming chunked transfers still being reassembled, keyed by packet id. Values are
   * ChunkedReceivePacket objects, including ChannelImpl for channels, and they leave the map
   * through cleanChunkedPacket.
   */
  private HashIntObjS chunkReceivedPackets;

  /**
   * Outgoing streams keyed by packet id, kept while chunk confirmations or a sync response can
   * still arrive. Every response and confirmation is matched to its request by a lookup here.
   */
  private HashIntObjS chunkSentPackets;

  /**
   * Last id handed out by assignPacketId. Stepping by 2 from a start of 0 or 1 keeps this side's
   * ids to a single parity, so they stay apart from those of a peer built with the opposite
   * initiator flag.
   */
  private int lastPacketId;

  /**
   * Set once ids have wrapped past 65535; from then on assignPacketId skips ids still present in
   * chunkSentPackets. Nothing here resets it.
   */
  private boolean packetIdOverflow;

  private int currentChannelID;

  /**
   * Object for callers, set and read only through the connection-context accessors.
   */
  private Object context;

  /**
   * Milliseconds of the last send, channel creation or received buffer, returned by
   * getLastUsageTimestamp.
   */
  private long lastHitTime;

  /**
   * Maps a message type to a Vector of local HandlerRegistrationListener objects; created lazily
   * on the first add, under the lock of this.
   */
  private Hashtable handlerListeners;

  /**
   * Vectors into which this connection was placed as a listener, kept so that
   * clearRemoteHandlerListeners can take it out of each one on close.
   */
  private Vector remoteHandlerListeners;

  /**
   * PDU codes are the first byte of an internal message (type code 0) and are followed by a
   * message type name. Codes 1 and 2 ask the receiving end point to add or drop this connection as
   * a handler listener; codes 3 and 4 report a handler change.
   */
  static final int PDU_ADD_HANDLER_LISTENER = 1;

  static final int PDU_REMOVE_HANDLER_LISTENER = 2;

  static final int PDU_EVENT_HANDLER_REGISTERED = 3;

  static final int PDU_EVENT_HANDLER_UNREGISTERED = 4;

  public ConnectionImpl(
    TransportConnection transport,
    EndPointImpl ep,
    boolean initiator) {
    this.chunkReceivedPackets = new HashIntObjS(7);
    this.chunkSentPackets = new HashIntObjS(7);
    this.lastPacketId = 1;
    this.currentChannelID = 1;

    this.transportConn = transport;
    this.endPoint = ep;
    // The initiator starts at 0 and assigns 2, 4, 6 and so on; the other side starts at 1 and
    // assigns 3, 5, 7, overriding the value set above.
    this.lastPacketId = initiator ? 0 : 1;
    transport.setConnectionContext(this);
  }

  /**
   * Builds a message without sending it; the caller writes its body through getOutput and then
   * sends it. The sync flag decides whether send blocks for a reply, and init binds the message to
   * the stream created first.
   */
  public Message createMessage(int type, boolean sync)
    throws
      IOException {

    SendOutputStream sendStream = new SendOutputStream(this, sync, 4);

    SendMessageImpl message = new SendMessageImpl(type, true);
    message.init(sendStream);

    return message;
  }

  public Message createMessage(String sType, boolean sync)
    throws
      IOException {

    SendOutputStream sendStream = new SendOutputStream(this, sync, 4);

    SendMessageImpl message = new SendMessageImpl(sType, true);
    message.init(sendStream);

    return message;
  }

  /**
   * Creates a non-sync packet. An IOException is logged and null is returned, so callers must
   * handle null, unlike the overload below, which throws.
   */
  public Packet createPacket() {
    try {
      return new SendPacketImpl(this, false);
    }
    catch (IOException e) {
      endPoint.log.error(e.toString(), e);
    }
    return null;
  }

  public Packet createPacket(boolean sync)
    throws
      IOException {
    return new SendPacketImpl(this, sync);
  }

  /**
   * A message from createMessage already holds its body in its stream and only needs flushing. A
   * sync message then blocks for the reply, which is dispatched locally with a fresh response
   * packet so handlers can answer it. Any other Message implementation is copied into a new
   * non-sync stream: type code byte, the type name when the code is EXT_TYPE_CODE, then the data.
   */
  public void send(Message message)
    throws
      IOException {

    lastHitTime = System.currentTimeMillis();

    if (message instanceof SendMessageImpl) {
      SendMessageImpl messageImpl = (SendMessageImpl) message;
      messageImpl.flushMessage();
      if (messageImpl.isSync()) {
        Message resultMessage = (Message) messageImpl.getSendStream()
          .waitForSyncResponse();
        if (resultMessage != null) {
          SendResponsePacketImpl responsePacket = new SendResponsePacketImpl(
            this);
          dispatchMessage(resultMessage, responsePacket);
          // false because this response packet is not answering a sync request of the peer.
          responsePacket.dispatchingFinished(false);
        }
      }
    } else {
      SendOutputStream sendStream = new SendOutputStream(this, false, 4);
      int typeCode = message.getTypeCode();
      sendStream.write(typeCode);
      if (typeCode == Message.EXT_TYPE_CODE) {
        String type = message.getType();
        BufferUtils.writeMessageType(sendStream, type);
      }
      sendStream.write(message.getData());

      sendStream.flushSendStream(true);
    }
  }

  /**
   * Accepts only SendPacketImpl; the cast fails for any other Packet. A sync packet blocks for the
   * reply packet, each of its messages is dispatched with one shared response packet, and that
   * packet is finished once after the loop.
   */
  public void send(Packet messagePacket)
    throws
      IOException {
    lastHitTime = System.currentTimeMillis();
    SendPacketImpl messagePacketImpl = (SendPacketImpl) messagePacket;
    messagePacketImpl.flushSendStream(true);
    if (messagePacketImpl.isSync()) {
      Packet resultPacket = (Packet) messagePacketImpl.waitForSyncResponse();
      if (resultPacket != null) {
        SendResponsePacketImpl responsePacket = new SendResponsePacketImpl(
          this);
        while (resultPacket.hasMoreMessages()) {
          dispatchMessage(resultPacket.getNextMessage(), responsePacket);
        }
        responsePacket.dispatchingFinished(false);
      }
    }
  }

  /**
   * Unlike send, returns the reply to the caller instead of dispatching it. A message from
   * createMessage must carry the sync flag, or an IOException is thrown before anything is sent.
   * Other Message implementations are copied into a new sync stream, as in send.
   */
  public Message sendSync(Message message)
    throws
      IOException {

    lastHitTime = System.currentTimeMillis();
    if (message instanceof SendMessageImpl) {
      SendMessageImpl messageImpl = (SendMessageImpl) message;
      if (!messageImpl.isSync()) {
        throw new IOException(
          "Only messages created with sync flag can be sent synchronously.");
      }
      messageImpl.flushMessage();
      return (Message) messageImpl.getSendStream()
        .waitForSyncResponse();
    } else {
      SendOutputStream sendStream = new SendOutputStream(this, true, 4);
      int typeCode = message.getTypeCode();
      sendStream.write(typeCode);
      if (typeCode == Message.EXT_TYPE_CODE) {
        String type = message.getType();
        BufferUtils.writeMessageType(sendStream, type);
      }
      sendStream.write(message.getData());
      sendStream.flushSendStream(true);
      return (Message) sendStream.waitForSyncResponse();
    }
  }

  /**
   * Rejects packets without the sync flag before flushing anything, then blocks for the reply
   * packet and returns it.
   */
  public Packet sendSync(Packet packet)
    throws
      IOException {

    lastHitTime = System.currentTimeMillis();
    SendPacketImpl packetImpl = (SendPacketImpl) packet;
    if (!packetImpl.isSync()) {
      throw new IOException(
        "Only packets created with sync flag can be sent synchronously.");
    }
    packetImpl.flushSendStream(true);
    return (Packet) packetImpl.waitForSyncResponse();
  }

  /**
   * Errors from the transport are ignored, so close never throws.
   */
  public void close() {
    try {
      transportConn.close();
    }
    catch (IOException e) {
    }
  }

  /**
   * Opens a named channel: the name is written into a ChannelOutputStream, and the reply is the
   * ChannelImpl that processSyncResponseBigPacket builds around that stream. Its first byte is the
   * result code.
   */
  public Channel createChannel(String channelName)
    throws
      IOException {
    lastHitTime = System.currentTimeMillis();
    ChannelOutputStream channelOutStream = new ChannelOutputStream(this);
    BufferUtils.writeMessageType(channelOutStream, channelName);
    channelOutStream.flush();
    ChannelImpl response = (ChannelImpl) channelOutStream
      .waitForSyncResponse();
    String errorMessage;
    InputStream is = response.getInputStream();
    int resultCode = is.read();
    // Result codes match what dispatchChannel writes: SUCCESS is accepted, ERROR is followed by a
    // UTF error text, and -1 means the stream ended before any code.
    if (resultCode == ChannelImpl.SUCCESS) {
      response.setName(channelName);
      return response;
    }
    if (resultCode == ChannelImpl.ERROR) {
      try {
        errorMessage = new DataInputStream(is).readUTF();
      }
      catch (Exception e) {
        errorMessage = "Unknow error while opening channel";
      }
    }
    else if (resultCode == -1) {
      errorMessage = "Channel creation aborted by remote peer.";
    }
    else {
      errorMessage = "Invalid result code.";
    }
    // The rejected channel is closed before throwing, since the caller never receives it.
    response.close();
    throw new IOException(errorMessage);
  }

  public String getAddress() {
    return transportConn.getAddress();
  }

  public String getId() {
    return null;
  }

  public String getPort() {
    return transportConn.getPort();
  }

  public String getTransportType() {
    return transportConn.getTransportType();
  }

  public String getURL() {
    return transportConn.getURL();
  }

  public boolean isClosed() {
    return transportConn.isClosed();
  }

  public void setConnectionContext(Object connectionContext) {
    this.context = connectionContext;
  }

  public Object getConnectionContext() {
    return context;
  }

  /**
   * Registers a local listener for handler changes of one message type at the peer. Each newly
   * added listener, not only the first for a type, sends a PDU_ADD_HANDLER_LISTENER message;
   * adding a listener already in the list returns without sending.
   */
  public void addHandlerRegistrationListener(
    String messageType,
    HandlerRegistrationListener listener)
    throws
      IOException {

    // Lazy creation is guarded by this, while list updates lock the table itself, so this method
    // never holds both locks at once.
    synchronized (this) {
      if (handlerListeners == null) {
        handlerListeners = new Hashtable(7);
      }
    }
    synchronized (handlerListeners) {
      Vector listeners = (Vector) handlerListeners.get(messageType);
      if (listeners == null) {
        listeners = new Vector(3);
        handlerListeners.put(messageType, listeners);
      }
      else if (listeners.contains(listener)) {
        return;
      }
      listeners.addElement(listener);
    }
    // Sent after the lock is released, as a non-sync internal message that the peer handles in
    // processInternalMessage.
    Message m = createMessage(0, false);
    DataOutputStream out = m.getOutput();
    out.write(PDU_ADD_HANDLER_LISTENER);
    BufferUtils.writeMessageType(out, messageType);
    m.send();
  }

  /**
   * Mirrors the add method: nothing is sent unless the listener was in the list for that type, and
   * each removal sends one PDU_REMOVE_HANDLER_LISTENER message.
   */
  public synchronized void removeHandlerRegistrationListener(
    String messageType,
    HandlerRegistrationListener listener)
    throws
      IOException {

    synchronized (this) {
      if (handlerListeners == null) {
        return;
      }
    }
    synchronized (handlerListeners) {
      Vector listeners = (Vector) handlerListeners.get(messageType);
      if (listeners == null) {
        return;
      }

      if (!listeners.contains(listener)) {
        return;
      }
      listeners.removeElement(listener);
    }
    Message m = createMessage(0, false);
    DataOutputStream out = m.getOutput();
    out.write(PDU_REMOVE_HANDLER_LISTENER);
    BufferUtils.writeMessageType(out, messageType);
    m.send();
  }

  /**
   * The first byte is a header of flag bits, and ids are 16-bit values read from the end of the
   * buffer. A chunked buffer has its packet id 4 bytes before the limit and its sequence number in
   * the last 2. Abort bits are tested first and win over every other flag.
   */
  public void dataReceived(Buffer data, Buffer response)
    throws
      IOException {
    lastHitTime = System.currentTimeMillis();
    if (endPoint.log.isDebugOn()) {
      endPoint.log
        .debug(
        "received buffer - pos: " + data.position() + " " + data.limit());
    }
    int header = data.get();
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug("received buffer header " + header);
    }
    int packetId = 0;
    int seqNum = 0;
    if (BufferUtils.is(header, BufferUtils.ABORT_BITS)) {
      abort(header, data, response);
      return;
    }
    // A sync-response buffer answers a request this side sent, so its id is looked up in
    // chunkSentPackets.
    boolean syncResponse = BufferUtils.is(header, BufferUtils.SYNC_RESPONSE_BIT);
    if (syncResponse) {
      if (BufferUtils.is(header, BufferUtils.CHUNKED_PACKET_BIT)) {
        packetId = BufferUtils.getUnsignedShort(data, data.limit() - 4);
        seqNum = BufferUtils.getUnsignedShort(data, data.limit() - 2);
        processSyncResponseBigPacket(data, response, header, packetId, seqNum);
      } else if (BufferUtils.is(header, BufferUtils.SYNC_BIT)) {
        //sync response as error
        processSyncResponseError(
          BufferUtils.getUnsignedShort(data, data.limit() - 2));
        // With both the sync-response and SYNC bits set, the buffer only reports failure for the
        // request id, so both buffers are released at once.
        data.finish();
        response.finish();
      } else {
        //sync response as small packet or message
        packetId = BufferUtils.getUnsignedShort(data, data.limit() - 2);
        // The response buffer is finished even if parsing throws, because a sync response is never
        // answered. The request buffer goes to the response object or is finished by the callee.
        try {
          if (BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)) {
            processSyncResponseSmallPacket(data, packetId);
          } else {
            processSyncResponseSmallMessage(data, packetId);
          }
        }
        finally {
          response.finish();
        }
      }
    } else if (BufferUtils.is(header, BufferUtils.CONFIRM_CHUNK_BIT)) {
      packetId = BufferUtils.getUnsignedShort(data, data.limit() - 4);
      seqNum = BufferUtils.getUnsignedShort(data, data.limit() - 2);
      // A confirmation has no payload besides its ids, so the data buffer is released before the
      // response buffer is handed on.
      data.finish();
      processConfirmChunk(packetId, seqNum, response);
    } else if (BufferUtils.is(header, BufferUtils.CHUNKED_PACKET_BIT)) {
      packetId = BufferUtils.getUnsignedShort(data, data.limit() - 4);
      seqNum = BufferUtils.getUnsignedShort(data, data.limit() - 2);
      processBigPacket(data, response, header, packetId, seqNum);
    } else {
      // Unchunked requests go to endPoint.execute as a job instead of being dispatched here;
      // dispatchSmallChunk takes the same header and buffers.
      endPoint.execute(
        new SingleChunkDispatchJob(this, header, data, response));
    }
  }

  /**
   * Routes by type code: 0 goes to processInternalMessage, EXT_TYPE_CODE to the handler registered
   * for the name, and any other code to the control handler. Returns false only when no handler
   * exists, which lets processSmallMessage answer a sync request with an error. A handler
   * exception is logged and counts as handled, and a missing control handler also closes the
   * connection.
   */
  boolean dispatchMessage(Message message, Packet response) {

    int typeCode = message.getTypeCode();
    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug("Disptach message: " + typeCode);
    }
    try {
      if (typeCode == 0) {
        processInternalMessage(message, response);
        return true;
      } else if (typeCode == Message.EXT_TYPE_CODE) {
        String messageType = message.getType();
        if (endPoint.log.isDebugOn()) {
          endPoint.log.debug(
            "Dispatch message: " + messageType + " Size: " + message.getSize());
        }
        MessageHandler handler = endPoint.getHandler(message.getType());
        if (handler == null) {
          endPoint.log.debug(
            "!!! No handler for message type: " + messageType);
          return false;
        }
        handler.processMessage(this, message, response);
        return true;
      } else {
        if (endPoint.controlHandler != null) {
          endPoint.controlHandler.processMessage(this, message, response);
          return true;
        } else {
          endPoint.log.error(
            "!!! No control handler for message type: " + typeCode, null);
          close();
          return false;
        }
      }
    }
    catch (Throwable e) {
      endPoint.log.error(e.toString(), e);
      return true;
    }
  }

  /**
   * Receiving side of createChannel. It reads the channel name from the channel's input and
   * answers with SUCCESS, or with ERROR followed by a UTF reason. SUCCESS is flushed before
   * openChannel so the result code precedes any data the handler writes.
   */
  void dispatchChannel(ChannelImpl channel) {
    try {
      InputStream is = channel.getInputStream();
      OutputStream out = channel.getOutputStream();
      String name = BufferUtils.readMessageType(new DataInputStream(is));
      channel.setName(name);
      endPoint.log.debug("Disptach channel: " + name);
      MessageHandler handler = endPoint.getHandler(name);
      if (handler == null) {
        endPoint.log.error("!!! No handler message: " + name, null);
        try {
          out.write(ChannelImpl.ERROR);
          new DataOutputStream(out).writeUTF(
            "There is no message handler for " + name);
          // Closing the output ends the error reply; the whole channel is closed only if writing
          // fails.
          out.close();
        }
        catch (Exception e) {
          endPoint.log.error(e.toString(), e);
          channel.close();
        }
        return;
      } else {
        out.write(ChannelImpl.SUCCESS);
        out.flush();
      }
      handler.openChannel(this, channel);
    }
    catch (Throwable e) {
      endPoint.log.error(e.toString(), e);
    }
  }

  /**
   * Every pending outgoing stream is told of the close, with the given message or a default, and
   * so is every unfinished reassembly. Then this connection leaves the recorded listener vectors,
   * and the end point fires its close event.
   */
  public void closed(int reason, String errorMessage) {

    // Walks the map's backing array directly, skipping empty slots, which are null.
    Object[] values = chunkSentPackets.values;
    for (int i = 0; i < values.length; i++) {
      SendOutputStream sos = (SendOutputStream) values[i];
      if (sos != null) {
        sos.connectionClosed(
          errorMessage != null ? errorMessage : "Connection closed.");
      }
    }
    values = chunkReceivedPackets.values;
    for (int i = 0; i < values.length; i++) {
      ChunkedReceivePacket crp = (ChunkedReceivePacket) values[i];
      if (crp != null) {
        crp.connectionClosed();
      }
    }
    clearRemoteHandlerListeners();
    endPoint.fireCloseEvent(this, reason);
  }

  public long getLastUsageTimestamp() {
    return lastHitTime;
  }

  /**
   * Picks the next id of this side's parity and registers the stream under it while holding the
   * map's lock. Example: an initiator at 65534 gets 65536 & 0xffff = 0, and the other side at
   * 65535 gets 65537 & 0xffff = 1, so parity holds. After the first wrap, the step repeats while
   * the id is still in use.
   */
  int assignPacketId(SendOutputStream sendStream) {
    synchronized (chunkSentPackets) {
      do {
        lastPacketId += 2;
        if (lastPacketId > 65535) {
          // wrap around to 16 bits; ids in use must be skipped from now on
          lastPacketId &= 0xffff;
          packetIdOverflow = true;
        }
      } while (packetIdOverflow && chunkSentPackets.get(lastPacketId) != null);
      chunkSentPackets.put(lastPacketId, sendStream);
      return lastPacketId;
    }
  }

  /**
   * Registers a stream under an id chosen elsewhere without changing lastPacketId, so
   * confirmations and responses for that id reach this stream.
   */
  void mapPacketId(SendOutputStream sendStream, int packetId) {
    chunkSentPackets.put(packetId, sendStream);
  }

  /**
   * Once removed, later confirmations or sync responses for this id find no stream and are
   * disposed or logged as unknown.
   */
  void clearSentPacket(int packetId) {
    chunkSentPackets.remove(packetId);
  }

  /**
   * Handles one unchunked request; a sync request carries its request id in the last 2 bytes. On
   * an IOException both buffers are disposed, since no response is built.
   */
  void dispatchSmallChunk(int header, Buffer data, Buffer response) {

    try {
      int packetId = 0;
      boolean sync = BufferUtils.is(header, BufferUtils.SYNC_BIT);
      if (sync) {
        packetId = BufferUtils.getUnsignedShort(data, data.limit() - 2);
      }
      if (BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)) {
        processSmallPacket(data, response, sync, packetId);
      } else {
        processSmallMessage(data, response, sync, packetId);
      }
    }
    catch (IOException e) {
      endPoint.log.error(e.toString(), e);
      BufferUtils.disposeBuffer(data);
      BufferUtils.disposeBuffer(response);
    }
  }

  /**
   * The message spans from the current position to the limit, less the 2-byte id trailer for a
   * sync request. Example: position 1 and limit 12 with sync gives the range 1 to 10.
   */
  private void processSmallMessage(
    Buffer request,
    Buffer response,
    boolean sync,
    int requestId)
    throws
      IOException {

    endPoint.log.debug("Processing small message");
    ReceivedMessageImpl message = new ReceivedMessageImpl(
      request,
      request.position(),
      sync ? request.limit() - 2 : request.limit());

    SendResponsePacketImpl responsePacket = new SendResponsePacketImpl(
      this,
      response);
    // The request id lets the requester's sync-response handling match the reply to its pending
    // stream.
    if (sync) {
      responsePacket.setSyncResponsePacketId(requestId);
    }
    if (!dispatchMessage(message, responsePacket) && sync) {
      // no handler - send error response
      responsePacket.sendSyncResponseError();
    } else {
      responsePacket.dispatchingFinished(sync);
    }
    // Finished only after dispatch, because the received message reads its bytes from this buffer.
    request.finish();
  }

  /**
   * Several messages in one buffer, all answered through one response packet; for sync requests
   * the body ends 2 bytes early.
   */
  private void processSmallPacket(
    Buffer request,
    Buffer response,
    boolean sync,
    int requestId)
    throws
      IOException {

    if (endPoint.log.isDebugOn()) {
      endPoint.log.debug(
        "Processing small packet: Sync: " + sync + " requestId: " + requestId);
    }
    SendResponsePacketImpl responsePacket = new SendResponsePacketImpl(
      this,
      response);
    if (sync) {
      responsePacket.setSyncResponsePacketId(requestId);
    }
    dispatchSmallPacket(
      request,
      sync,
      request.position(),
      sync ? request.limit() - 2 : request.limit(),
      responsePacket);
  }

  /**
   * Each message is followed by its 2-byte size, so sizes are found by walking back from endPos
   * until the chain lands exactly on beginPos. The last size read belongs to the first message.
   * Example: messages of 3 and 5 bytes put sizes at 3 and 10 with endPos 12; the walk goes 12, 5,
   * 0, so the first message is 0 to 3 and beginPos moves to 5. The walk repeats for each message.
   */
  void dispatchSmallPacket(
    Buffer request,
    boolean sync,
    int beginPos,
    int endPos,
    SendResponsePacketImpl responsePacket)
    throws
      IOException {
    while (beginPos < endPos) {
      if (endPoint.log.isDebugOn()) {
        endPoint.log.debug(
          "begin pos: " + beginPos + " endPos: " + endPos);
      }
      int messageSize = 0;
      for (int pos = endPos; pos > beginPos; pos = pos - 2 - messageSize) {
        // A chain that overshoots beginPos or leaves under 2 bytes for a size means the sizes do
        // not add up to the body length.
        if (pos - 2 < beginPos) {
          throw new IOException("Malformed packet: invalid message size.");
        }
        messageSize = BufferUtils.getUnsignedShort(request, pos - 2);
        endPoint.log.debug("Message size: " + messageSize);
        if (pos - 2 - messageSize < beginPos) {
          throw new IOException("Malformed packet: invalid message size.");
        }
      }

      ReceivedMessageImpl message = new ReceivedMessageImpl(
        request,
        beginPos,
        beginPos + messageSize);
      dispatchMessage(message, responsePacket);
      beginPos += messageSize + 2;
      // When a handler started asynchronous writing, the remaining bytes go to
      // continueDispatchingWhenAsyncWritingFinishes with beginPos. In that case neither
      // dispatchingFinished nor request.finish runs here.
      if (responsePacket.isAsyncWritingActive() && beginPos < endPos) {
        // scheduled for later dispatching
        responsePacket.continueDispatchingWhenAsyncWritingFinishes(
          request,
          beginPos);
        return;
      }
    }
    responsePacket.dispatchingFinished(sync);
    request.finish();
  }

  /**
   * Feeds one chunk of a chunked request to its reassembly object, creating that object on the
   * first chunk seen for the id.
   */
  private void processBigPacket(
    Buffer request,
    Buffer response,
    int header,
    int requestId,
    int seqNum)
    throws
      IOException {
    ChunkedReceivePacket packet;
    // The lookup and the insert share one lock so that chunks arriving at once for a new id get a
    // single reassembly object. CHANNEL_BIT marks the object as an incoming channel.
    synchronized (chunkReceivedPackets) {
      packet = (ChunkedReceivePacket) chunkReceivedPackets.get(requestId);
      if (packet == null) {
        if (BufferUtils.is(header, BufferUtils.CHANNEL_BIT)) {
          packet = new ChannelImpl(this, requestId);
        } else {
          packet = new ChunkedReceivePacket(this, requestId);
        }
        chunkReceivedPackets.put(requestId, packet);
      }
    }
    packet.chunkReceived(request, response, header, seqNum);
  }

  /**
   * Completes a sync request whose reply is a single message in one buffer; the wrapper type
   * follows the kind of request. Both wrappers exclude the 2-byte id trailer, and an unknown id
   * only releases the buffer.
   */
  private void processSyncResponseSmallMessage(
    Buffer request,
    int requestId)
    throws
      IOException {

    endPoint.log.debug("Processing small message as sync response.");
    SendOutputStream sendStream = (SendOutputStream) chunkSentPackets
      .get(requestId);
    if (sendStream == null) {
      endPoint.log.debug(
        "****** ERROR: Njama sync request za tozi message: " + requestId);
      request.finish();
    } else {
      ReceivedMessageImpl message;
      if (sendStream instanceof Packet) {
        message = new SyncResponseSmallMessagePacket(
          request,
          request.position(),
          request.limit() - 2,
          this);
      } else {
        message = new SyncResponseSmallMessage(
          request,
          request.position(),
          request.limit() - 2);
      }
      sendStream.setSyncResponse(message);
    }
  }

  /**
   * Completes a sync request answered by a multi-message buffer. A packet request receives the
   * whole buffer; a message request gets the first message, found with the same backward size walk
   * as dispatchSmallPacket.
   */
  private void processSyncResponseSmallPacket(
    Buffer request,
    int requestId)
    throws
      IOException {

    endPoint.log.debug("Received small packet as sync response.");
    SendOutputStream sendStream = (SendOutputStream) chunkSentPackets
      .get(requestId);
    if (sendStream == null) {
      endPoint.log.debug(
        "****** ERROR: Njama sync request za tozi message: " + requestId);
      request.finish();
      return;
    }

    if (sendStream instanceof Packet) {
      sendStream.setSyncResponse(new SyncResponseSmallPacket(request, this));
    } else {
      // in case of request sent as message (not packet), response is only the first un-processed message in request
      Message firstMessage = null;
      int beginPos = request.position();
      int endPos = request.limit() - 2;

      if (beginPos < endPos) {
        int messageSize = 0;
        for (int pos = endPos; pos > beginPos; pos = pos - 2 - messageSize) {
          // Finished before throwing because no response object will own the buffer.
          if (pos - 2 < beginPos) {
            request.finish();
            throw new IOException("Malformed packet: invalid message size.");
          }
          messageSize = BufferUtils.getUnsignedShort(request, pos - 2);
          if (pos - 2 - messageSize < beginPos) {
            request.finish();
            throw new IOException("Malformed packet: invalid message size.");
          }
        }

        firstMessage = new SyncResponseFirstMessage(
          this,
          request,
          beginPos,
          beginPos + messageSize);
      } else {
        // An empty body releases the buffer, and the request completes with a null response.
        request.finish();
      }

      sendStream.setSyncResponse(firstMessage);
    }
  }

  /**
   * Reassembles a chunked sync reply. On its first chunk the reassembly type follows the pending
   * stream: a packet request, a channel opened by createChannel, or a plain message request. An
   * unknown id disposes both buffers, and lookup and insert share one lock as in processBigPacket.
   */
  private void processSyncResponseBigPacket(
    Buffer request,
    Buffer response,
    int header,
    int requestId,
    int seqNum)
    throws
      IOException {
    ChunkedReceivePacket packet;
    synchronized (chunkReceivedPackets) {
      packet = (ChunkedReceivePacket) chunkReceivedPackets.get(requestId);
      if (packet == null) {
        SendOutputStream sendStream = (SendOutputStream) chunkSentPackets
          .get(requestId);
        if (sendStream == null) {
          endPoint.log.debug(
            "****** ERROR: Njama sync request za tozi message: " + requestId);
          BufferUtils.disposeBuffer(request);
          BufferUtils.disposeBuffer(response);
          return;
        } else if (sendStream instanceof Packet) {
          packet = new SyncResponseChunkedPacket(this, requestId, sendStream);
        } else if (sendStream instanceof ChannelOutputStream) {
          packet = new ChannelImpl(this, (ChannelOutputStream) sendStream);
        } else {
          // sync request send as Message
          packet = new SyncResponseChunkedMessage(this, requestId, sendStream);
        }
        chunkReceivedPackets.put(requestId, packet);
      }
    }
    packet.chunkReceived(request, response, header, seqNum);
  }

  /**
   * Fails the pending sync request with a fixed text matching the case where processSmallMessage
   * calls sendSyncResponseError. An unknown id is only logged.
   */
  private void processSyncResponseError(int requestId) {

    SendOutputStream sendStream = (SendOutputStream) chunkSentPackets
      .get(requestId);
    if (sendStream == null) {
      endPoint.log.debug(
        "****** ERROR: Njama sync request za tozi message: " + requestId);
      return;
    }
    sendStream
      .setSyncResponseError("No message handler registered for the message type.");
  }

  /**
   * Removes a reassembly so its id no longer routes chunks and closed() and toString() no longer
   * see it.
   */
  void cleanChunkedPacket(int packetId) {
    chunkReceivedPackets.remove(packetId);
  }

  /**
   * Passes the peer's confirmation of chunk seqNum, along with the response buffer, to the
   * outgoing stream; if no stream is left for the id, the buffer is disposed.
   */
  private void processConfirmChunk(
    int packetId,
    int seqNum,
    Buffer response) {

    if (endPoint.log.isDebugOn()) endPoint.log.debug(
      "----------> chunk confirmation: " + packetId + " " + seqNum);
    SendOutputStream out = (SendOutputStream) chunkSentPackets
      .get(packetId);
    if (out != null) {
      out.packetConfirmed(seqNum, response);
    } else {
      BufferUtils.disposeBuffer(response);
    }
  }

  /**
   * Unlike other buffers, the ids are read forward from just after the header. The outgoing stream
   * for the id is removed and failed, and an incoming reassembly under the same id receives the
   * abort chunk with its header; otherwise both buffers are released.
   */
  private void abort(
    int header,
    Buffer request,
    Buffer response) throws IOException{
    int packetId = BufferUtils.getUnsignedShort(request);
    int seqNum = BufferUtils.getUnsignedShort(request);
    SendOutputStream stream = (SendOutputStream)chunkSentPackets.remove(packetId);
    if(stream != null){
      stream.connectionClosed("Aborted by peer.");
    }
    ChunkedReceivePacket packet = (ChunkedReceivePacket)chunkReceivedPackets.get(packetId);
    if(packet != null){
      packet.chunkReceived(request, response, header, seqNum);
    }else{
      request.finish();
      response.finish();
    }
  }

  /**
   * Reads the PDU code byte and then the type name. Codes 1 and 2 add or drop this connection as a
   * listener at the end point, codes 3 and 4 are forwarded to local listeners, and an unknown code
   * is only logged.
   */
  private void processInternalMessage(Message message, Packet response)
    throws
      IOException {
    DataInputStream in = message.getInput();
    int code = in.read();
    switch (code) {
      // ADD HANDLER
      case PDU_ADD_HANDLER_LISTENER:
        endPoint.addHandlerListener(BufferUtils.readMessageType(in), this);
        break;
      // REMOVE HANDLER
      case PDU_REMOVE_HANDLER_LISTENER:
        endPoint.removeHandlerListener(BufferUtils.readMessageType(in), this);
        break;
      // HANDLER REGISTERED
      case PDU_EVENT_HANDLER_REGISTERED:
        notifyHandlerListener(
          BufferUtils.readMessageType(in),
          HandlerRegistrationListener.MESSAGE_HANDLER_REGISTERED);
        break;
      // HANDLER UNREGISTERED
      case PDU_EVENT_HANDLER_UNREGISTERED:
        notifyHandlerListener(
          BufferUtils.readMessageType(in),
          HandlerRegistrationListener.MESSAGE_HANDLER_UNREGISTERED);
        break;
      default:
        endPoint.log.debug("Unknown internal message - code: " + code);
    }
  }

  /**
   * A missing table or an unknown type is only logged.
   */
  private void notifyHandlerListener(String messageType, int eventType) {
    if (handlerListeners == null) {
      endPoint.log.debug("No such handler listener");
      return;
    }
    Vector listeners = (Vector) handlerListeners.get(messageType);
    if (listeners == null) {
      endPoint.log.debug("No such handler listener");
      return;
    }
    // The list is copied so that listeners may add or remove themselves during the event.
    listeners = (Vector) listeners.clone();
    for (int i = 0; i < listeners.size(); i++) {
      ((HandlerRegistrationListener) listeners.elementAt(i)).event(
        eventType,
        messageType,
        this);
    }
  }

  /**
   * Records a vector holding this connection so clearRemoteHandlerListeners can remove it on
   * close.
   */
  void addRemoteHandlerListener(Vector listeners) {
    synchronized (this) {
      if (remoteHandlerListeners == null) {
        remoteHandlerListeners = new Vector();
      }
    }
    remoteHandlerListeners.addElement(listeners);
  }

  void removeRemoteHandlerListener(Vector listeners) {
    synchronized (this) {
      if (remoteHandlerListeners == null) {
        return;
      }
    }
    remoteHandlerListeners.removeElement(listeners);
  }

  /**
   * Removes this connection from every recorded vector, iterating over a copy so concurrent add or
   * remove calls do not disturb the loop.
   */
  private void clearRemoteHandlerListeners() {
    synchronized (this) {
      if (remoteHandlerListeners == null) {
        return;
      }
    }
    Vector copy = (Vector) remoteHandlerListeners.clone();
    for (int i = 0; i < copy.size(); i++) {
      ((Vector) copy.elementAt(i)).removeElement(this);
    }
  }

  /**
   * Returns null when the transport does not implement TransportProperties or when its lookup
   * throws.
   */
  public Object getConnectionProperty(String key) {
    try {
      return transportConn instanceof TransportProperties ? ((TransportProperties) transportConn)
        .getConnectionProperty(key) : null;
    }
    catch (Throwable e) {
      return null;
    }
  }

  /**
   * Diagnostic dump of pending outgoing streams and incoming reassemblies, walking each map's
   * backing array and skipping empty slots.
   */
  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("--------- Connection: " + getURL() + " --------------------\n");
    buff.append(
      "Pending outgoing packets: " + chunkSentPackets.size() + "\n");
    Object[] values = chunkSentPackets.values;
    for (int i = 0; i < values.length; i++) {
      SendOutputStream sos = (SendOutputStream) values[i];
      if (sos != null) {
        buff.append(sos.toString() + "\n");
      }
    }
    buff.append("-----------------------------------------------------------\n");
    buff.append(
      "Pending incomming packets: " + chunkReceivedPackets.size() + "\n");
    values = chunkReceivedPackets.values;
    for (int i = 0; i < values.length; i++) {
      ChunkedReceivePacket crp = (ChunkedReceivePacket) values[i];
      if (crp != null) {
        buff.append(crp.toString() + "\n");
      }
    }
    buff.append("-----------------------------------------------------------\n");
    return buff.toString();
  }
}
