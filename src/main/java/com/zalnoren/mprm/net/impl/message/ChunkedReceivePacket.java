/*
 * Reassembles one incoming packet from sequence-numbered chunks and feeds the messages inside it
 * to the application one at a time. chunkReceived links each chunk into chunksList in 16-bit
 * sequence order, extends lastUnbrokenPacket over the contiguous run, drives the state machine
 * held in state and writes a confirmation into the reply buffer. When a message becomes readable,
 * dispatchMessageToApplication runs the connection's handler on the endpoint executor, and the
 * handler or a MessageReaderListener pulls bytes through read and available, which block in
 * WAITING_NEXT_MESSAGE_CHUNK until chunkReceived calls notifyAll. Every chunk ends with 4 trailing
 * bytes; a MULTI_MESSAGE_BIT chunk packs several messages, each followed by a 2-byte size word
 * whose low 14 bits give its length and whose top bit marks a message that goes on in the next
 * chunk. Most state changes happen under the instance monitor, and inMessageHandler and
 * inAsyncReader decide which path returns the response.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.MessageReaderListener;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class ChunkedReceivePacket implements Runnable {
    /**
     * States of the receive state machine. The two DISPATCHING states mean the current message has
     * unread bytes in the current chunk; a SINGLE message ends inside one chunk, while a CHUNKED
     * one may go on in later chunks. The READING_..._FINISHED states mean the message was read to
     * its end but the next one is not set up yet. PACKET_FINISHED and PACKET_ABORTED fall to the
     * default branch of chunkReceived's switch.
     */
    protected static final int WAITING_MESSAGE_START = 1;
    protected static final int BUFFERING_CHUNKED_MESSAGE = 2;
    protected static final int DISPATCHING_CHUNKED_MESSAGE = 3;
    /**
     * A reader reached the end of a chunk in the middle of a chunked message and the next chunk
     * has not arrived; read blocks on wait in this state.
     */
    protected static final int WAITING_NEXT_MESSAGE_CHUNK = 4;
    protected static final int READING_CHUNKED_MESSAGE_FINISHED = 5;
    /**
     * Set when nobody will read the rest of a chunked message and its next chunk has not arrived;
     * chunkReceived then drops chunks until the message ends.
     */
    protected static final int WAITING_END_OF_CHUNKED_MESSAGE = 6;
    protected static final int DISPATCHING_SINGLE_MESSAGE = 7;
    protected static final int READING_SINGLE_MESSAGE_FINISHED = 8;
    protected static final int PACKET_FINISHED = 9;
    protected static final int PACKET_ABORTED = 10;

    protected ConnectionImpl connection;
    /**
     * Identifies this packet in confirmation and abort records and in
     * connection.cleanChunkedPacket.
     */
    protected int packetId;
    protected int state;
    /**
     * True while connection.dispatchMessage runs the handler for the current message;
     * packetFinished and run leave returning the response to dispatchMessageToApplication0 while
     * it is set.
     */
    protected boolean inMessageHandler;

    /**
     * Created on first use by getResponsePacket; while null, returnResponse, aborted and
     * connectionClosed skip it.
     */
    private SendResponseToChunkedPacketImpl responsePacket;

    /**
     * Chunks received and not yet released, linked through next in ascending sequence order. The
     * head is normally the chunk at currentPacket, and later entries may have gaps until the
     * chunks between them arrive.
     */
    private ChunkBuffer chunksList;
    /**
     * The chunk numbered currentPacket once it has arrived, else null; set by insertInList and
     * moveToNextChunk.
     */
    private ChunkBuffer currentChunk;
    private int currentPacket = 0;//this one is the next to be read
    /**
     * Highest sequence number up to which every chunk from currentPacket on has arrived. It starts
     * at -1, so (lastUnbrokenPacket + 1) & 0xffff is 0, the first number expected.
     */
    protected int lastUnbrokenPacket = -1;
    /**
     * Message object given to the handler and listener; setDispatchingMessageState replaces it for
     * each message, so cancelCurrentMessage and setMessageReaderListener ignore calls for an older
     * one.
     */
    protected ChunkedReceiveMessageImpl currentMessage;
    /**
     * Set by setMessageReaderListener for the current message and cleared whenever a message
     * finishes or a new one starts; null makes dispatch code skip unread bytes instead of leaving
     * them for a reader.
     */
    protected MessageReaderListener messageListener;
    /**
     * True from the moment run is scheduled until it ends; notifyAsyncReader then only sets
     * dataReceived.
     */
    protected boolean inAsyncReader;
    protected boolean dataReceived;
    /**
     * A chunked message is held back until its end arrives or this many of its chunks are counted;
     * then dispatch starts anyway.
     */
    private static final int MAX_BUFFERED_MESSAGES = 5;
    /**
     * Outside buffering, a confirmation reaches at most this many sequence numbers past
     * currentPacket. Example: currentPacket 3 caps it at 13.
     */
    private static final int MAX_CONFIRMED_UNREAD_MESSAGES = 10;
    private int currentBufferedMessages = 0;
    /**
     * Position in the current chunk's buffer where the current message's bytes end; set by
     * setMessageLimit or by the walk in moveToNextMessage, and checked by checkMessageLimit.
     */
    private int currentMessageLimit;
    /**
     * Highest sequence number already written in a confirmation; -1 before any. Both confirmation
     * paths write nothing for a number at or below it.
     */
    protected int lastConfirmedPacket = -1;

    /**
     * Starts in WAITING_MESSAGE_START with currentPacket 0, so reading begins at the chunk
     * numbered 0.
     */
    ChunkedReceivePacket(ConnectionImpl connection, int packetId) throws IOException {
        this.connection = connection;
        this.packetId = packetId;

        this.state = WAITING_MESSAGE_START;
    }

    /**
     * Handles each arriving chunk: request holds its bytes and response receives the confirmation
     * record. State changes happen under the lock, the confirmation is written in the finally
     * block, and the handler is scheduled only after the lock is released.
     */
    public void chunkReceived(Buffer request,
                              Buffer response,
                              int header,
                              int seqNum) throws IOException {
        if (connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("Chuck received ..... " + seqNum + " in state: " + state + " packetId: " + packetId + " size: "
                    + (request.limit() - request.offset()));
        }

        // A sync chunk outside a channel records this packet id as the sync response id. This runs
        // before insertion, so it also applies to a chunk that is only stored.
        if (BufferUtils.is(header, BufferUtils.SYNC_BIT) && !BufferUtils.is(header, BufferUtils.CHANNEL_BIT)) {
            getResponsePacket().setSyncResponsePacketId(packetId);
        }

        int stateCopy;
        try {
            synchronized (this) {
                ChunkBuffer chunk = new ChunkBuffer(request, header, seqNum);

                // False means the chunk did not extend the contiguous run, because it arrived
                // early or is not the expected first one. It stays linked for later, and the
                // finally block still writes a confirmation.
                if (!insertInList(chunk)) {
                    return;
                }

                // An abort header ends the packet at once. The chunk is already linked, so
                // releaseReceivedBuffers finishes its buffer with the others.
                if (BufferUtils.is(header, BufferUtils.ABORT_BITS)) {
                    aborted();
                    return;
                }

                switch (state) {
                    // A new message starts here. A MULTI_MESSAGE_BIT chunk or a last chunk is
                    // dispatched as a single message, a continuing chunk on a channel is streamed
                    // at once, and any other continuing chunk is buffered first.
                    case WAITING_MESSAGE_START:
                        if (BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)) {
                            setMessageLimit(chunk);
                            setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                        } else if (BufferUtils.is(header, BufferUtils.MORE_PACKETS_BIT)) {
                            if (BufferUtils.is(header, BufferUtils.CHANNEL_BIT)) {
                                // With CHANNEL_BIT the chunked message is dispatched without
                                // buffering. setMessageLimit sees no MULTI_MESSAGE_BIT here, so
                                // the limit is the chunk's limit minus 4.
                                setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                                setMessageLimit(chunk);
                            } else {
                                // Buffering starts with a count of 1.
                                // checkBufferingChunkedMessageCondition may switch straight to
                                // dispatch when the end of the message is already linked after
                                // this chunk.
                                state = BUFFERING_CHUNKED_MESSAGE;
                                currentBufferedMessages = 1;
                                checkBufferingChunkedMessageCondition(chunk);
                            }
                        } else {
                            setMessageLimit(chunk);
                            setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                        }
                        break;

                    // While buffering, the arriving chunk only adds to the count, and dispatch
                    // always starts from the current chunk, where the message begins. Dispatch
                    // starts when a chunk with MULTI_MESSAGE_BIT or without MORE_PACKETS_BIT
                    // arrives. It also starts when another continuing chunk arrives after
                    // MAX_BUFFERED_MESSAGES have been counted.
                    case BUFFERING_CHUNKED_MESSAGE:
                        if (BufferUtils.is(header, BufferUtils.MULTI_MESSAGE_BIT)) {
                            setMessageLimit(currentChunkBuffer());
                            setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                        } else if (BufferUtils.is(header, BufferUtils.MORE_PACKETS_BIT)) {
                            checkBufferingChunkedMessageCondition(chunk);
                            // The check may already have started dispatch, so only a message still
                            // buffering is counted. Example: with 5 counted, the next continuing
                            // chunk starts dispatch instead of making the count 6.
                            if (state == BUFFERING_CHUNKED_MESSAGE) {
                                if (currentBufferedMessages < MAX_BUFFERED_MESSAGES) {
                                    currentBufferedMessages++;
                                } else {
                                    //too many buffered chunks, start dispatching the chunked message
                                    setMessageLimit(currentChunkBuffer());
                                    setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                                }
                            }
                        } else {
                            setMessageLimit(currentChunkBuffer());
                            setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                        }
                        break;

                    case WAITING_NEXT_MESSAGE_CHUNK:
                        // A reader is blocked at the end of the previous chunk, and this chunk
                        // carries the next number, so it is the one the reader needs. Its limit is
                        // set and the state goes back to DISPATCHING_CHUNKED_MESSAGE.
                        setMessageLimit(chunk);
                        state = DISPATCHING_CHUNKED_MESSAGE;
                        // A part with no bytes, such as a cancel marker, ends the message, and
                        // the packet too when no chunk or message follows.
                        if (chunk.getBuffer().position() >= currentMessageLimit) {
                            if (chunk.is(BufferUtils.MORE_PACKETS_BIT) || chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                                setReadingChunkedMessageFinished();
                            } else {
                                packetFinished();
                            }
                        }
                        // notifyAll wakes a read blocked on wait, and notifyAsyncReader wakes a
                        // listener. Returning skips dispatch because the message is already with
                        // the handler or listener; the finally block still confirms.
                        notifyAll();
                        notifyAsyncReader();

                        return;

                    // Nobody reads the rest of this chunked message, so its chunks are dropped.
                    // Dropping stops at a chunk with MULTI_MESSAGE_BIT, where the next message
                    // starts, or at the last chunk of the packet.
                    case WAITING_END_OF_CHUNKED_MESSAGE:
                        if (chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                            setMessageLimit(chunk);
                            // Putting the position at the end of the tail makes moveToNextMessage
                            // skip its size word and set up the next message of the chunk.
                            chunk.getBuffer().position(currentMessageLimit);
                            moveToNextMessage();
                        } else {
                            while (true) {
                                if (!chunk.is(BufferUtils.MORE_PACKETS_BIT)) {
                                    packetFinished();
                                    return;
                                }

                                // moveToNextChunk finishes each dropped chunk. If the next chunk
                                // has not arrived, the state stays so the next arrival resumes
                                // dropping.
                                moveToNextChunk();
                                chunk = currentChunkBuffer();

                                if (chunk == null) {
                                    state = WAITING_END_OF_CHUNKED_MESSAGE;
                                    return;
                                }

                                if (chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                                    setMessageLimit(chunk);
                                    chunk.getBuffer().position(currentMessageLimit);
                                    moveToNextMessage();
                                    break;
                                }
                            }
                        }
                        break;

                    default:
                        return;
                }

                // Copied under the lock so the dispatch decision below uses the state this call
                // produced.
                stateCopy = state;
            }
        } finally {
            // Runs on every exit, including the early returns, so each arriving chunk leads to a
            // confirmation attempt for lastUnbrokenPacket, capped as sendReadingConfirmation
            // decides. That method finishes the response buffer even when it writes nothing.
            sendReadingConfirmation(response, lastUnbrokenPacket);
            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Exit chunked received " + seqNum + " in state: " + state);
            }
        }

        // The handler starts outside the lock and on the executor, so chunkReceived does not wait
        // for application code.
        if (stateCopy == DISPATCHING_CHUNKED_MESSAGE || stateCopy == DISPATCHING_SINGLE_MESSAGE) {
            dispatchMessageToApplication();
        }
    }


    /**
     * Runs dispatchMessageToApplication0 on the endpoint executor. An IOException there, such as
     * one from an invalid size word, cancels the packet and informs the peer.
     */
    protected void dispatchMessageToApplication() {
        connection.endPoint.execute(new Runnable() {
            public void run() {
                try {
                    dispatchMessageToApplication0();
                } catch (IOException e) {
                    connection.endPoint.log.error(e.toString(), e);
                    cancel();
                }
            }
        });
    }

    /**
     * Hands messages to connection.dispatchMessage one after another while they can be read
     * without waiting. After each handler returns, it checks how far reading got: unread bytes are
     * skipped or left to the listener, and a finished message is stepped past. The loop ends once
     * the state is not a DISPATCHING one.
     */
    protected void dispatchMessageToApplication0() throws IOException {
        while (true) {
            SendResponseToChunkedPacketImpl responsePacket = getResponsePacket();
            // While an earlier reply is still being written asynchronously, this packet is passed
            // to the response packet and dispatch stops here instead of starting the next handler.
            if (responsePacket.isAsyncWritingActive()) {
                responsePacket.continueDispatchingWhenAsyncWritingFinishes(this);
                break;
            }

            // Set before the handler runs, so if packetFinished is reached while the handler runs,
            // it leaves returning the response to the finally block below.
            inMessageHandler = true;
            // As for a small request, a sync request without a handler gets the error response.
            if (!connection.dispatchMessage(currentMessage, responsePacket) && responsePacket.isSyncResponse()) {
                responsePacket.sendSyncResponseError();
            }

            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Message dispathing finished in state: " + state);
            }

            synchronized (this) {
                try {
                    switch (state) {
                        case DISPATCHING_CHUNKED_MESSAGE:
                        case DISPATCHING_SINGLE_MESSAGE:
                            // The handler left bytes unread but a listener is registered, so the
                            // listener gets them. The return keeps the state, and the finally
                            // block still clears inMessageHandler.
                            if (messageListener != null) {
                                notifyAsyncReader();
                                return;
                            }

                            //No buffered reader, so we will skip to next message
                            skipEndOfMessage();
                            break;

                        case WAITING_NEXT_MESSAGE_CHUNK:
                            if (messageListener == null) {
                                // The handler stopped in the middle of a chunked message whose
                                // next chunk has not arrived. Without a listener, chunkReceived
                                // drops the rest as it arrives.
                                state = WAITING_END_OF_CHUNKED_MESSAGE;
                            }
                            break;

                        case READING_CHUNKED_MESSAGE_FINISHED:
                        case READING_SINGLE_MESSAGE_FINISHED:
                            // The handler read the message to its end, so the next message in the
                            // chunk, or in the next chunk, is set up and the loop may dispatch it.
                            moveToNextMessage();
                            break;

                        default:

                    }
                } finally {
                    inMessageHandler = false;
                    // The loop is left only in a non-dispatch state. A finished packet returns its
                    // response here unless run is active, in which case run returns it when it
                    // ends.
                    if (state != DISPATCHING_CHUNKED_MESSAGE && state != DISPATCHING_SINGLE_MESSAGE) {
                        if (state == PACKET_FINISHED && !inAsyncReader) {
                            //notify that the packet was handled
                            returnResponse();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Steps past a message whose reading finished and, if the next message is ready, schedules its
     * dispatch on the executor; any exception cancels the packet.
     */
    protected void continueDispatching() {
        try {
            int stateCopy;
            synchronized (this) {
                switch (state) {
                    case READING_CHUNKED_MESSAGE_FINISHED:
                    case READING_SINGLE_MESSAGE_FINISHED:
                        moveToNextMessage();
                        break;
                    default:
                }

                stateCopy = state;
            }

            if (stateCopy == DISPATCHING_CHUNKED_MESSAGE || stateCopy == DISPATCHING_SINGLE_MESSAGE) {
                dispatchMessageToApplication();
            }
        } catch (Exception e) {
            connection.endPoint.log.error(e.toString(), e);
            cancel();
        }
    }

    /**
     * Discards the unread part of the current message so the next one can be set up; its callers
     * hold the lock.
     */
    protected void skipEndOfMessage() throws IOException {
        ChunkBuffer chunk = currentChunkBuffer();
        Buffer buffer = chunk.getBuffer();

        // A chunked message that ends inside a MULTI_MESSAGE_BIT chunk (the same test as in read())
        // is skipped by position alone. Otherwise its chunks are dropped until one with
        // MULTI_MESSAGE_BIT or the end of the packet. If the next chunk has not arrived,
        // WAITING_END_OF_CHUNKED_MESSAGE lets chunkReceived finish the skip.
        if (state == DISPATCHING_SINGLE_MESSAGE) {
            buffer.position(currentMessageLimit);
            moveToNextMessage();
        } else if (state == DISPATCHING_CHUNKED_MESSAGE) {
            //If there is next message we could directly continue reading it
            if (chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                //Files can start at any position in the buffer
                if (currentMessageLimit < buffer.limit() - 6
                    || (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6)
                        & 0x8000) == 0) {
                    //we are not reading a chunk, so we can directly jump to the next message
                    buffer.position(currentMessageLimit);
                    moveToNextMessage();
                    return;
                }
            }

            // The message goes on in later chunks. Each continuing chunk is finished and dropped
            // until a MULTI_MESSAGE_BIT chunk, where the tail ends and the next message begins, or
            // a last chunk, which ends the packet.
            while (true) {
                if (chunk.is(BufferUtils.MORE_PACKETS_BIT)) {
                    moveToNextChunk();
                    chunk = currentChunkBuffer();
                    if (chunk == null) {
                        state = WAITING_END_OF_CHUNKED_MESSAGE;
                        return;
                    }

                    if (chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                        setMessageLimit(chunk);
                        chunk.getBuffer().position(currentMessageLimit);
                        moveToNextMessage();
                        return;
                    }
                } else {
                    packetFinished();
                    return;
                }
            }
        }
    }

    /**
     * Moves from a message read to its end onto the next one. The position must sit at the end of
     * the message, where its 2-byte size word starts. The method skips that word, then either
     * finds another message in the same chunk by walking the size words again, or moves to the
     * next chunk and picks the state from its header.
     */
    protected void moveToNextMessage() throws IOException {
        ChunkBuffer chunk = currentChunkBuffer();
        Buffer buffer = chunk.getBuffer();
        if (connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("moveToNextMessage() - Buffer possition: " + buffer.position());
        }
        //we assume that the full message is already read, so we don't need to apply any transformation;
        buffer.position(buffer.position() + 2);
        int beginPos = buffer.position();
        int pos = buffer.limit() - 4;
        if (connection.endPoint.log.isDebugOn()){
            connection.endPoint.log.debug("moveToNextMessage() - BeginPos: " + beginPos + " pos: " + pos);
        }
        // No message starts before the 4-byte trailer, so this chunk holds nothing more.
        if (pos <= beginPos) {
            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("moveToNextMessage() - move to next chunk");
            }
            if (!chunk.is(BufferUtils.MORE_PACKETS_BIT)) {
                packetFinished();
            } else {
                moveToNextChunk();
                ChunkBuffer nextBuffer = currentChunkBuffer();
                if (nextBuffer == null) {
                    // The next chunk has not arrived, so chunkReceived treats it as the start of a
                    // new message.
                    state = WAITING_MESSAGE_START;
                } else if (nextBuffer.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                    setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                } else if (nextBuffer.is(BufferUtils.MORE_PACKETS_BIT)) {
                    state = BUFFERING_CHUNKED_MESSAGE;
                    currentBufferedMessages = 1;
                    checkBufferingChunkedMessageCondition(nextBuffer);
                } else {
                    setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
                }

                // Buffering sets its limit later, when dispatch starts, so only a dispatch state
                // needs the limit now.
                if (state == DISPATCHING_SINGLE_MESSAGE || state == DISPATCHING_CHUNKED_MESSAGE) {
                    setMessageLimit(nextBuffer);
                }
            }
        } else {
            connection.endPoint.log.debug("Stay on this chunk");
            //we are still in this buffer
            //we should take the size again
            int messageSize = 0;
            // Same backward walk as in setMessageLimit. It throws when fewer than 2 bytes remain
            // between the position and pos for a size word.
            while (pos > beginPos) {
                if (pos - 2 < beginPos) {
                    throw new IOException("Invalid message size");
                }
                messageSize = BufferUtils.getUnsignedShort(buffer, pos - 2);
                pos -= (messageSize & 0x3fff) + 2;
            }

            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Message size " + messageSize);
            }

            // A set top bit means this message goes on in later chunks, so it is buffered like a
            // chunked message. Otherwise it ends in this chunk and is dispatched as a single
            // message.
            if ((messageSize & 0x8000) != 0) {
                connection.endPoint.log.debug("Preneseno");
                state = BUFFERING_CHUNKED_MESSAGE;
                currentBufferedMessages = 1;
                checkBufferingChunkedMessageCondition(chunk);
            } else {
                connection.endPoint.log.debug("Ne e preneseno");
                setDispatchingMessageState(DISPATCHING_SINGLE_MESSAGE);
            }

            // The low 14 bits hold the length, so one part is at most 16383 bytes.
            currentMessageLimit = beginPos + (messageSize & 0x3fff);
            checkMessageLimit(buffer, beginPos);

        }

        // Entering buffering schedules a confirmation of everything received so far, since
        // buffering removes the cap on the confirmed number.
        if (state == BUFFERING_CHUNKED_MESSAGE) {
            sendReadingConfirmation();
        }

    }

    /**
     * Looks along the chunks linked after chunk, up to lastUnbrokenPacket, for the end of the
     * chunked message that starts at the current chunk. A MULTI_MESSAGE_BIT chunk or one without
     * MORE_PACKETS_BIT ends it and starts dispatch from the current chunk, and each continuing
     * chunk passed adds one to currentBufferedMessages. Example: current chunk 4, chunks 5 and 6
     * linked, lastUnbrokenPacket 6, and 6 lacks MORE_PACKETS_BIT: chunk 5 is counted and chunk 6
     * starts dispatch.
     */
    private void checkBufferingChunkedMessageCondition(ChunkBuffer chunk) throws IOException {
        if (BufferUtils.lessThan(chunk.getSequenceNumber(), lastUnbrokenPacket)) {
            while ((chunk = chunk.next) != null) {
                if (BufferUtils.lessThanOrEquals(chunk.getSequenceNumber(), lastUnbrokenPacket)) {
                    int hdr = chunk.getHeader();
                    if (BufferUtils.is(hdr, BufferUtils.MULTI_MESSAGE_BIT)) {
                        setMessageLimit(currentChunkBuffer());
                        setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                        break;
                    } else if (!BufferUtils.is(hdr, BufferUtils.MORE_PACKETS_BIT)) {
                        setMessageLimit(currentChunkBuffer());
                        setDispatchingMessageState(DISPATCHING_CHUNKED_MESSAGE);
                        break;
                    }

                    currentBufferedMessages++;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Counts only the current message's bytes left in the current chunk, not in later chunks. It
     * gives 0 while nothing can be read yet, -1 once the message or packet is done, and throws an
     * IOException after an abort.
     */
    int available() throws IOException {
        synchronized (this) {
            switch (state) {
                case WAITING_MESSAGE_START:
                case BUFFERING_CHUNKED_MESSAGE:
                    return 0;

                case DISPATCHING_CHUNKED_MESSAGE:
                case DISPATCHING_SINGLE_MESSAGE:
                    ChunkBuffer chunk = currentChunkBuffer();
                    Buffer buffer = chunk.getBuffer();
                    return currentMessageLimit - buffer.position();

                case WAITING_NEXT_MESSAGE_CHUNK:
                    return 0;

                case READING_SINGLE_MESSAGE_FINISHED:
                case READING_CHUNKED_MESSAGE_FINISHED:
                case PACKET_FINISHED:
                    return -1;

                case PACKET_ABORTED:
                    throw new IOException("Message is aborted by peer!");

            }
        }
        // States with no case above, such as WAITING_END_OF_CHUNKED_MESSAGE, also give 0.
        return 0;
    }

    /**
     * Returns the next byte of the current message, or -1 when no message is readable. On the last
     * byte of a part it sets up the next step before returning: it finishes the message, moves to
     * the next chunk, or enters WAITING_NEXT_MESSAGE_CHUNK so that the next call blocks.
     */
    int read() throws IOException {
        //we need the lock as well
        synchronized (this) {
            while (true) {
                switch (state) {
                    case WAITING_MESSAGE_START:
                    case BUFFERING_CHUNKED_MESSAGE:
                    case READING_SINGLE_MESSAGE_FINISHED:
                    case READING_CHUNKED_MESSAGE_FINISHED:
                    case PACKET_FINISHED:
                    case WAITING_END_OF_CHUNKED_MESSAGE:
                        return -1;

                    case DISPATCHING_CHUNKED_MESSAGE:
                    case DISPATCHING_SINGLE_MESSAGE:
                        ChunkBuffer chunk = currentChunkBuffer();
                        Buffer buffer = chunk.getBuffer();
                        int result = buffer.get();
                        // The byte just read was the last one of this part, so the state is
                        // updated now and the following call sees the result.
                        if (buffer.position() >= currentMessageLimit) {
                            switch (state) {
                                case DISPATCHING_CHUNKED_MESSAGE:
                                    //Files can start at any position in the buffer
                                    if (!chunk.is(BufferUtils.MULTI_MESSAGE_BIT)
                                        || (currentMessageLimit >= buffer.limit() - 6
                                            && (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6)
                                                & 0x8000) != 0)) {
                                        //we have finished read current chunk
                                        moveToNextChunk();
                                        // chunk still names the chunk just left, so
                                        // MORE_PACKETS_BIT here tells whether the packet has more
                                        // chunks.
                                        if (!chunk.is(BufferUtils.MORE_PACKETS_BIT)) {
                                            //we are problably in final message
                                            packetFinished();
                                        } else {
                                            //we should try to get next
                                            ChunkBuffer nextBuffer = currentChunkBuffer();
                                            // The next chunk has not arrived, so the next read
                                            // waits for chunkReceived.
                                            if (nextBuffer == null) {
                                                //we should wait for next chunk
                                                state = WAITING_NEXT_MESSAGE_CHUNK;
                                            } else {
                                                // The next chunk holds the continuation. An empty
                                                // part there ends the message, and ends the packet
                                                // too if that chunk is the last.
                                                setMessageLimit(nextBuffer);
                                                Buffer nextBuff = nextBuffer.getBuffer();
                                                if (nextBuff.position() >= currentMessageLimit) {
                                                    //we have less than the limit for this message
                                                    if (nextBuffer.is(BufferUtils.MORE_PACKETS_BIT) || nextBuffer.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                                                        setReadingChunkedMessageFinished();
                                                    } else {
                                                        packetFinished();
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // The message ended inside a MULTI_MESSAGE_BIT chunk, so
                                        // more messages follow in the same chunk.
                                        setReadingChunkedMessageFinished();
                                    }
                                    break;

                                case DISPATCHING_SINGLE_MESSAGE:
                                    setReadingSingleMessageFinished();
                                    break;
                                default:

                            }
                        }
                        return result;

                    case WAITING_NEXT_MESSAGE_CHUNK:
                        // A closed connection fails the read instead of waiting; connectionClosed
                        // also wakes waiters through notifyAll.
                        if (connection.isClosed()) {
                            throw new IOException("Connection is closed.");
                        }

                        try {
                            // wait releases the lock so chunkReceived can add the chunk and call
                            // notifyAll; an interrupt only repeats the loop.
                            wait();
                        } catch (InterruptedException e) {
                            // just go another round
                        }
                        break;

                    case PACKET_ABORTED:
                        throw new IOException("Message is aborted by peer!");

                }
            }
        }
    }

    /**
     * Copies up to length bytes of the current message into buff at off and returns how many it
     * copied, or -1 if none. It crosses chunk boundaries within a chunked message and blocks only
     * while nothing has been copied yet; a length of 0 returns 0 while a message is readable.
     * Example: with 10 bytes left in the chunk and length 30, it copies 10 and continues in the
     * next chunk if that chunk is there.
     */
    public int read(byte[] buff, int off, int length) throws IOException {
        int acc = 0;
        synchronized (this) {
            while (true) {
                switch (state) {
                    case WAITING_MESSAGE_START:
                    case PACKET_FINISHED:
                    case BUFFERING_CHUNKED_MESSAGE:
                    case READING_SINGLE_MESSAGE_FINISHED:
                    case READING_CHUNKED_MESSAGE_FINISHED:
                    case WAITING_END_OF_CHUNKED_MESSAGE:
                        return acc > 0 ? acc : -1;

                    case DISPATCHING_CHUNKED_MESSAGE:
                    case DISPATCHING_SINGLE_MESSAGE:
                        int remindLen;
                        ChunkBuffer chunk = currentChunkBuffer();
                        Buffer buffer = chunk.getBuffer();

                        // Each step copies only what this chunk still holds of the message.
                        remindLen = currentMessageLimit - buffer.position();
                        if (remindLen < length) {
                            buffer.get(buff, off, remindLen);
                            off += remindLen;
                            length -= remindLen;
                            acc += remindLen;
                        } else {
                            buffer.get(buff, off, length);
                            acc += length;
                            length = 0;
                        }

                        if (buffer.position() >= currentMessageLimit) {
                            switch (state) {
                                case DISPATCHING_CHUNKED_MESSAGE:
                                    //Files can start at any position in the buffer
                                    if (!chunk.is(BufferUtils.MULTI_MESSAGE_BIT)
                                        || (currentMessageLimit >= buffer.limit() - 6
                                            && (BufferUtils.getUnsignedShort(buffer, buffer.limit() - 6)
                                                & 0x8000) != 0)) {
                                        moveToNextChunk();
                                        if (!chunk.is(BufferUtils.MORE_PACKETS_BIT)) {
                                            //we are problably in final message
                                            packetFinished();
                                        } else {
                                            //we should try to get next
                                            ChunkBuffer nextBuffer = currentChunkBuffer();
                                            if (nextBuffer == null) {
                                                //we should wait for next chunk
                                                state = WAITING_NEXT_MESSAGE_CHUNK;
                                            } else {
                                                setMessageLimit(nextBuffer);
                                                Buffer nextBuff = nextBuffer.getBuffer();
                                                if (nextBuff.position() >= currentMessageLimit) {
                                                    //we have less than the limit for this message
                                                    if (nextBuffer.is(BufferUtils.MORE_PACKETS_BIT) || nextBuffer.is(BufferUtils.MULTI_MESSAGE_BIT)) {
                                                        setReadingChunkedMessageFinished();
                                                    } else {
                                                        packetFinished();
                                                    }

                                                    // The continuation in the next chunk is empty, so
                                                    // the message ends here with what was copied.
                                                    return acc > 0 ? acc : -1;
                                                }
                                            }
                                        }
                                    } else {
                                        setReadingChunkedMessageFinished();
                                        return acc > 0 ? acc : -1;
                                    }
                                    break;

                                case DISPATCHING_SINGLE_MESSAGE:
                                    setReadingSingleMessageFinished();
                                    // A single message never continues, so the call returns even
                                    // when fewer than length bytes were copied.
                                    return acc > 0 ? acc : -1;
                                default:

                            }
                        }

                        // The request was filled exactly; otherwise the loop goes on in the next
                        // chunk or waits for it.
                        if (length == 0) {
                            return acc;
                        }

                        break;

                    case WAITING_NEXT_MESSAGE_CHUNK:
                        // Bytes already copied are returned rather than blocking for more.
                        if (acc > 0) {
                            return acc;
                        } else if (connection.isClosed()) {
                            throw new IOException("Connection is closed.");
                        }

                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // just go another round
                        }
                        break;

                    case PACKET_ABORTED:
                        throw new IOException("Message is aborted by peer!");

                }
            }
        }
    }


    /**
     * Sets currentMessageLimit for the message that starts at chunk's position without moving that
     * position, and throws an IOException for size words that do not fit the chunk.
     */
    private void setMessageLimit(ChunkBuffer chunk) throws IOException {
        Buffer buffer = chunk.getBuffer();
        if (chunk.is(BufferUtils.MULTI_MESSAGE_BIT)) {
            int beginPos = buffer.position();
            int pos = buffer.limit() - 4;
            //we should take the size again
            int messageSize = 0;
            // Each message in a MULTI_MESSAGE_BIT chunk is followed by a 2-byte size word, and the
            // chunk ends with 4 more bytes. The walk therefore goes backwards from limit - 4 until
            // it reaches the position, and the last size read belongs to the message starting
            // there. Example: position 0, messages of 3 and 5 bytes, limit 16. pos 12 reads 5 at
            // offset 10 and drops to 5, then reads 3 at offset 3 and drops to 0, giving a limit of
            // 3.
            while (pos > beginPos) {
                if (pos - 2 < beginPos) {
                    throw new IOException("Invalid message size");
                }
                messageSize = BufferUtils.getUnsignedShort(buffer, pos - 2);
                if (connection.endPoint.log.isDebugOn()){
                    connection.endPoint.log.debug("Message size: "+messageSize);
                }
                pos -= (messageSize & 0x3fff) + 2;
            }
            // When the found size word has both top bits set, the open message is invalidated with
            // true, the same flag cancelCurrentMessage uses.
            if ((messageSize & 0xc000) == 0xc000
                && currentMessage != null) {
                //this should be invalidated because we cannot finish the next message
                currentMessage.invalidate(true);
                // It stays cancelled: finishing its reading must not invalidate it again.
                currentMessage = null;
            }
            // A size of 0 gives a limit equal to the position, which callers treat as an empty
            // part that ends the message.
            currentMessageLimit = beginPos + (messageSize & 0x3fff);
            checkMessageLimit(buffer, beginPos);
            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("---> Set message limit to: " + currentMessageLimit + "  begin pos is: "
                                            + buffer.position());
            }
        } else {
            // Without MULTI_MESSAGE_BIT, the whole chunk from the position up to its last 4 bytes
            // is message data.
            currentMessageLimit = buffer.limit() - 4;
            checkMessageLimit(buffer, buffer.position());
            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("-2-> Set message limit to: " + currentMessageLimit + "  begin pos is: "
                                            + buffer.position());
            }
        }
    }

    /**
     * Rejects a limit that lies before the message start or past the buffer limit, as a bad size
     * word would produce.
     */
    private void checkMessageLimit(Buffer buffer, int beginPos) throws IOException {
        if (currentMessageLimit < beginPos || currentMessageLimit > buffer.limit()) {
            throw new IOException("Invalid message size: " + currentMessageLimit);
        }
    }

    /**
     * Creates the response packet on first use; synchronized so chunkReceived and dispatch threads
     * share one instance.
     */
    private synchronized SendResponseToChunkedPacketImpl getResponsePacket() throws IOException {
        if (responsePacket == null) {
            responsePacket = new SendResponseToChunkedPacketImpl(connection);
        }

        return responsePacket;
    }

    private ChunkBuffer currentChunkBuffer() {
        return currentChunk;
    }


    /**
     * Invalidates the message with false and clears the listener; moveToNextMessage later leaves
     * the READING_CHUNKED_MESSAGE_FINISHED state set here.
     */
    protected void setReadingChunkedMessageFinished() {
        connection.endPoint.log.debug("reading message finished!!!!!!!!!!!!!!!");
        if (currentMessage != null) {
            currentMessage.invalidate(false);
        }
        state = READING_CHUNKED_MESSAGE_FINISHED;
        messageListener = null;
    }

    protected void setReadingSingleMessageFinished() {
        connection.endPoint.log.debug("reading message finished!!!!!!!!!!!!!!!");
        if (currentMessage != null) {
            currentMessage.invalidate(false);
        }
        state = READING_SINGLE_MESSAGE_FINISHED;
        messageListener = null;
    }

    /**
     * Marks the packet done, removes it from the connection and releases every linked chunk
     * buffer. The response is returned here only when neither the handler nor run is active;
     * otherwise whichever is active returns it when it ends.
     */
    protected void packetFinished() {
        connection.endPoint.log.debug("packet finished!!!!!!!!!!!!!!!");
        state = PACKET_FINISHED;
        connection.cleanChunkedPacket(packetId);
        if (!inMessageHandler && !inAsyncReader) {
            returnResponse();
        }

        releaseReceivedBuffers();
    }

    /**
     * Tells the response packet that dispatching ended; if that fails, the response packet is
     * cancelled, not this packet.
     */
    private void returnResponse() {
        if (responsePacket != null) {
            try {
                responsePacket.dispatchingFinished();
            } catch (IOException e) {
                connection.endPoint.log.error(e.toString(), e);
                responsePacket.cancel0();
            }
        }
    }

    /**
     * Each message gets a new ChunkedReceiveMessageImpl and no listener, so calls made for the
     * previous message no longer match currentMessage.
     */
    protected void setDispatchingMessageState(int state) {
        this.state = state;
        this.currentMessage = new ChunkedReceiveMessageImpl(this);
        messageListener = null;
    }

    protected int getState() {
        return this.state;
    }

    /**
     * Writes a confirmation for seqNum into buffer unless that number is already confirmed.
     * Outside buffering the number is capped at currentPacket plus MAX_CONFIRMED_UNREAD_MESSAGES,
     * so confirmations run only that far past the reading position. Example: currentPacket 3,
     * seqNum 20 and lastConfirmedPacket 8 confirm 13; with lastConfirmedPacket 13 nothing is
     * written.
     */
    protected void sendReadingConfirmation(Buffer buffer, int seqNum) throws IOException {
        try {
            synchronized (this) {
                if (connection.endPoint.log.isDebugOn()){
                    connection.endPoint.log.debug("Sending reading confirmation for: " + seqNum + " on last confirmed: " + lastConfirmedPacket
                                                + " last unbroken: " + lastUnbrokenPacket + ", currentPacket: " + currentPacket + " ?");
                }

                if (BufferUtils.lessThanOrEquals(seqNum, lastConfirmedPacket)) {
                    return;
                }

                if (state != BUFFERING_CHUNKED_MESSAGE && BufferUtils.lessThan(currentPacket, seqNum)
                    && BufferUtils.lessThan((currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES) & 0xffff, seqNum)) {
                    if (!BufferUtils.lessThan(lastConfirmedPacket, (currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES) & 0xffff)) {
                        return;
                    }

                    seqNum = (currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES) & 0xffff;
                }

                lastConfirmedPacket = seqNum;
            }

            if (connection.endPoint.log.isDebugOn()){
                connection.endPoint.log.debug("Sending reading confirmation for packet: " + packetId + " seq num: " + seqNum + " - Yes.");
            }
            // The confirmation record is the header byte, then the packet id and the sequence
            // number as unsigned shorts.
            buffer.put(BufferUtils.PROTOCOL_BIT | BufferUtils.CONFIRM_CHUNK_BIT);
            BufferUtils.putUnsignedShort(buffer, packetId);
            BufferUtils.putUnsignedShort(buffer, seqNum);
        } finally {
            // The buffer is finished on every path, including the early returns that write
            // nothing.
            buffer.finish();
        }

    }

    /**
     * Schedules a confirmation on the endpoint's confirmation executor after the reading position
     * moved or buffering started. The quick check under the lock avoids scheduling when nothing
     * new would be confirmed, and the job repeats the computation because the state and counters
     * can change before it runs.
     */
    private void sendReadingConfirmation() throws IOException {
        int seqNum;
        synchronized (this) {
            if (state != BUFFERING_CHUNKED_MESSAGE) {
                seqNum = (currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES) & 0xffff;
                if (connection.endPoint.log.isDebugOn()){
                    connection.endPoint.log.debug("Sending reading confirmation (2) for: " + seqNum + " on last confirmed: " + lastConfirmedPacket
                                                + " last unbroken: " + lastUnbrokenPacket + " ?");
                }

                // The confirmed number never passes lastUnbrokenPacket, so chunks that have not
                // arrived are not confirmed.
                if (BufferUtils.lessThan(lastUnbrokenPacket, seqNum)) {
                    seqNum = lastUnbrokenPacket;
                }

                if (BufferUtils.lessThanOrEquals(seqNum, lastConfirmedPacket)) {
                    return;
                }
            }
        }

        connection.endPoint.executeConfirmationJob(new Runnable() {
            public void run() {
                int seqNum;
                synchronized (ChunkedReceivePacket.this) {
                    if (state != BUFFERING_CHUNKED_MESSAGE) {
                        seqNum = (currentPacket + MAX_CONFIRMED_UNREAD_MESSAGES) & 0xffff;
                        if (BufferUtils.lessThan(lastUnbrokenPacket, seqNum)) {
                            seqNum = lastUnbrokenPacket;
                        }
                    } else {
                        // While buffering, the whole contiguous run is confirmed without the cap.
                        seqNum = lastUnbrokenPacket;
                    }

                    if (BufferUtils.lessThanOrEquals(seqNum, lastConfirmedPacket)) {
                        return;
                    }

                    // Recorded under the lock before writing, so a later job computing the same
                    // number writes nothing.
                    lastConfirmedPacket = seqNum;
                }

                if (connection.endPoint.log.isDebugOn()) {
                    connection.endPoint.log.debug("Sending reading confirmation (2) for packet: " + packetId + " seq num: " + seqNum + " - Yes.");
                }
                try {
                    Buffer buffer = connection.transportConn.getBufferedOutput();
                    try {
                        buffer.put(BufferUtils.PROTOCOL_BIT | BufferUtils.CONFIRM_CHUNK_BIT);
                        BufferUtils.putUnsignedShort(buffer, packetId);
                        BufferUtils.putUnsignedShort(buffer, seqNum);
                    } finally {
                        buffer.finish();
                    }
                } catch (IOException e) {
                    connection.endPoint.log.error(e.toString(), e);
                    // A failed write cancels the packet.
                    cancel();
                }
            }
        });

    }

    /**
     * Ends the packet after an abort: waiting readers wake and throw, the packet is removed from
     * the connection, the response buffer is discarded and all chunk buffers are released.
     */
    void aborted() {
        state = PACKET_ABORTED;
        synchronized (this) {
            notifyAll();
        }

        connection.cleanChunkedPacket(packetId);

        if (responsePacket != null) {
            responsePacket.discardBuffer();
        }

        releaseReceivedBuffers();
    }

    /**
     * Does the same as aborted, but under the lock and without removing the packet from the
     * connection.
     */
    synchronized void connectionClosed() {
        state = PACKET_ABORTED;
        notifyAll();

        if (responsePacket != null) {
            responsePacket.discardBuffer();
        }

        releaseReceivedBuffers();
    }

    /**
     * Finishes each linked buffer, logging a failure and continuing the walk, then empties the
     * list.
     */
    protected void releaseReceivedBuffers() {
        ChunkBuffer pointer = chunksList;
        while (pointer != null) {
            try {
                pointer.getBuffer().finish();
            } catch (Exception e) {
                connection.endPoint.log.error(e.toString(), e);
            }
            pointer = pointer.next;
        }
        chunksList = null;
    }


    /**
     * Links buffer into chunksList in ascending sequence order. It returns true only when the
     * chunk extends the contiguous run, and lastUnbrokenPacket then also covers chunks that
     * arrived early and now join the run.
     */
    private boolean insertInList(ChunkBuffer buffer) {
        int seqNum = buffer.getSequenceNumber();
        // For the first chunk, only the number currentPacket starts the run; any other number is
        // still kept as the list head.
        if (chunksList == null) {
            chunksList = buffer;
            if (seqNum == currentPacket) {
                currentChunk = buffer;
                lastUnbrokenPacket = seqNum;
                return true;
            } else {
                return false;
            }
        }

        if (BufferUtils.lessThan(seqNum, chunksList.getSequenceNumber())) {
            buffer.next = chunksList;
            chunksList = buffer;
        } else {
            ChunkBuffer pointer = chunksList;
            while (pointer.next != null) {
                if (BufferUtils.lessThan(pointer.next.getSequenceNumber(), seqNum)) {
                    pointer = pointer.next;
                } else {
                    break;
                }
            }
            buffer.next = pointer.next;
            pointer.next = buffer;
        }

        // Example: lastUnbrokenPacket is 4 with chunks 6 and 7 linked; chunk 5 arrives, the walk
        // goes 5, 6, 7 and lastUnbrokenPacket becomes 7. Differences are taken modulo 65536, so
        // 65535 followed by 0 counts as contiguous.
        if (seqNum == ((lastUnbrokenPacket + 1) & 0xffff)) {
            // The chunk becomes current only when it is the one the reader is at.
            if (seqNum == currentPacket) {
                currentChunk = buffer;
            }

            ChunkBuffer pointer = buffer;
            while (pointer.next != null) {
                if (((pointer.next.getSequenceNumber() - pointer.getSequenceNumber()) & 0xffff) == 1) {
                    pointer = pointer.next;
                } else {
                    break;
                }
            }
            lastUnbrokenPacket = pointer.getSequenceNumber();
            return true;
        }

        return false;
    }

    /**
     * Finishes the current chunk's buffer and unlinks the list head, so it relies on the current
     * chunk being the head. currentPacket then moves on modulo 65536; if the next chunk is already
     * linked it becomes current and a confirmation is scheduled, otherwise currentChunk stays null
     * until insertInList sees that number.
     */
    private void moveToNextChunk() throws IOException {
        ChunkBuffer chunk = currentChunkBuffer();
        chunk.getBuffer().finish();
        chunksList = chunksList.next;

        currentPacket = (currentPacket + 1) & 0xffff;
        if (chunksList != null) {
            if (chunksList.getSequenceNumber() == currentPacket) {
                currentChunk = chunksList;
                sendReadingConfirmation();
            } else {
                currentChunk = null;
            }
        } else {
            currentChunk = null;
        }
    }

    /**
     * Cancels a message only while it is current and read through a listener. It is invalidated
     * with true, and if its bytes are being read, the rest is skipped so the next message can
     * start.
     */
    void cancelCurrentMessage(ChunkedReceiveMessageImpl message) {
        //Potential deadlock if we first get notified then call run()
        synchronized (this) {
            if (message != currentMessage || messageListener == null) {
                return;
            }

            message.invalidate(true);

            switch (state) {
                case DISPATCHING_CHUNKED_MESSAGE:
                case DISPATCHING_SINGLE_MESSAGE:
                    try {
                        skipEndOfMessage();
                    } catch (IOException e) {
                        connection.endPoint.log.error(e.toString(), e);
                        cancel();
                    }
                    break;
                default:

            }
        }
    }


    /**
     * Tells the peer with an abort header, the packet id and 0, then aborts locally. Has no effect
     * once the packet is finished or aborted. If writing fails, the error is only logged and the
     * state stays as it was.
     */
    public void cancel() {
        if (state == PACKET_FINISHED || state == PACKET_ABORTED) {
            return;
        }
        try {
            Buffer buffer = connection.transportConn.getBufferedOutput();
            try {
                buffer.put(BufferUtils.PROTOCOL_BIT | BufferUtils.ABORT_BITS);
                BufferUtils.putUnsignedShort(buffer, packetId);
                BufferUtils.putUnsignedShort(buffer, 0);
            } finally {
                buffer.finish();
            }

            aborted();
        } catch (IOException e) {
            connection.endPoint.log.error(e.toString(), e);
        }
    }

    /**
     * Registers the listener only for the current message; a call with an older message is
     * ignored.
     */
    void setMessageReaderListener(ChunkedReceiveMessageImpl message,
                                  MessageReaderListener messageListener) throws IOException {

        //Potential deadlock if we first get notified then call run()
        synchronized (this) {
            if (message != currentMessage) {
                return;
            }

            this.messageListener = messageListener;
        }
    }

    /**
     * Schedules run on the executor, or, when run is already active, sets dataReceived so that run
     * goes round again instead of a second run starting.
     */
    void notifyAsyncReader() {
        if (messageListener == null) {
            //it was cancelled
            return;
        }

        if (inAsyncReader) {
            dataReceived = true;
        } else {
            inAsyncReader = true;
            connection.endPoint.execute(this);
        }
    }

    /**
     * Delivers data to the listener in a loop. After each call, if the handler is not active and
     * the message was read to its end, the next message is set up and dispatched on this thread.
     * The loop repeats while notifyAsyncReader flagged new data and bytes are available, and any
     * Throwable cancels the packet.
     */
    public void run() {
        try {
            do {
                dataReceived = false;

                messageListener.dataReceived(currentMessage);

                boolean nextMessage = false;
                int stateCopy = 0;
                synchronized (this) {
                    if (!inMessageHandler) {
                        if (state == READING_CHUNKED_MESSAGE_FINISHED || state == READING_SINGLE_MESSAGE_FINISHED) {
                            nextMessage = true;
                            moveToNextMessage();
                            stateCopy = state;
                        }
                    }
                }

                if (nextMessage && (stateCopy == DISPATCHING_CHUNKED_MESSAGE || stateCopy == DISPATCHING_SINGLE_MESSAGE)) {
                    dispatchMessageToApplication0();
                }

            } while (dataReceived && available() > 0);
        } catch (Throwable e) {
            connection.endPoint.log.error(e.toString(), e);
            cancel();
            return;
        }

        // A flag set after the loop's last check restarts delivery. Otherwise a finished packet
        // returns its response here, because packetFinished skipped that while inAsyncReader was
        // set.
        synchronized (this) {
            inAsyncReader = false;
            if (dataReceived) {
                notifyAsyncReader();
            } else if (state == PACKET_FINISHED && !inMessageHandler) {
                returnResponse();
            }
        }
    }

	/**
	 * Debug summary of the packet id, state, flags and counters.
	 */
	@Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("Packet ID: ");
    	sb.append(this.packetId);
    	sb.append(", State: ");
    	sb.append(this.state);
    	sb.append(", in message handler: ");
    	sb.append(this.inMessageHandler);
    	sb.append(", in async reader: ");
    	sb.append(this.inAsyncReader);
    	sb.append(", Current Packet: ");
    	sb.append(this.currentPacket);
    	sb.append(", Last Unbroken Packet: ");
    	sb.append(this.lastUnbrokenPacket);
    	sb.append(", Current Buffered Messages: ");
    	sb.append(this.currentBufferedMessages);
    	sb.append(", Last Confirmed Packet: ");
    	sb.append(this.lastConfirmedPacket);
    	sb.append(", Current Message Limit: ");
    	sb.append(this.currentMessageLimit);
    	sb.append(", Current Chunk: ");
    	sb.append(this.currentChunkBuffer());
    	return sb.toString();
    }

}
