/*
 * Builds an outgoing message or packet in transport buffers and sends it either whole or as a run
 * of numbered chunks. Bytes written through the DataOutputStream API land in the current buffer.
 * When only the footer room is left, sendMessageChunk finishes that buffer as a chunk and
 * allocateNewBuffer starts the next one; flushSendStream or sendStreamFinished sends the final
 * one. Chunk sending is windowed: a writer blocks, or an input-stream pump pauses, while too many
 * chunks are unconfirmed, and packetConfirmed, called from another thread, records confirmations
 * and resumes sending. The canceled, sent and acknowledged flags are shared between threads under
 * the object's monitor, and sync streams wait on that monitor for their response.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclasses shape the wire format through prepareSendChunk, putChunkHeader, prepareSend,
 * putSendHeader, resetCurrentMessageBeginPos and adjustOffset. The base versions write only the
 * header byte and the id and sequence trailer.
 */
public class SendOutputStream extends DataOutputStream
{
    protected ConnectionImpl connection;
    
    /**
     * Window size: a chunk may go out only while its sequence number is fewer than this many ahead
     * of the last confirmed one, counted modulo 65536. With lastConfirmedPacket 10, chunk 14 goes
     * out and chunk 15 waits; with lastConfirmedPacket 65534, chunk 3 gives (3 - 65534) & 0xFFFF =
     * 5 and waits.
     */
    private static final int MAX_UNCONFIRMED = 5;
    
    /**
     * Bytes kept free at the end of every buffer for the trailer written when the chunk or message
     * is sent; the write methods never fill past remaining() - footerSize.
     */
    protected int footerSize;
    protected Buffer buffer;
    
    /**
     * Assigned by the connection at construction for sync streams, on the first chunk for async
     * ones, or taken from the request via setSyncResponsePacketId. An async stream sent in one
     * piece never gets one.
     */
    private int packetId;
    protected boolean chunked = false;
    /**
     * Number of the last chunk prepared, kept in 0..65535 and wrapping to 0; the first chunk is 0.
     */
    protected int chunkSeqNum;
    
    private int lastConfirmedPacket;
    protected boolean syncResponse;
    protected boolean sync;
    protected boolean acknowledged;
    protected String error;
    protected Object response;
    protected boolean canceled;
    protected boolean sent;
    /**
     * Set only when sendFromInputStream pauses on a full window; while it is non-null,
     * packetConfirmed reads further chunks from it and direct writes are refused.
     */
    protected InputStream sendInputStream;
    
    /**
     * True while something depends on the next confirmation, either a writer blocked in
     * blockWriter or a paused input-stream pump; packetConfirmed does nothing more when it is
     * false.
     */
    private boolean waitingConfirmation;
    
    public SendOutputStream(ConnectionImpl connection, boolean sync, int footerSize) 
        throws IOException
    {
        // With out pointing back at this object, the inherited writeXxx helpers of
        // DataOutputStream end up in the write overrides below. The empty flush and close
        // overrides keep the inherited versions from calling themselves through out.
        super(null);
        this.out = this;
        this.footerSize = footerSize;
        this.connection = connection;
        this.sync = sync;
        
        if (sync)
        {
            // A sync request needs its id before any byte is sent, because prepareSend writes it
            // even when the request goes out in one piece.
            this.packetId = connection.assignPacketId(this);
        }
        
        allocateNewBuffer();
    }
    
    public SendOutputStream(ConnectionImpl connection, Buffer buffer, int footerSize) 
        throws IOException
    {
        super(null);
        this.out = this;
        this.footerSize = footerSize;
        
        this.connection = connection;
        this.buffer = buffer;
        // Writes into a buffer the caller supplies, and no packet id is assigned here; the 0
        // reserves the header byte at the buffer offset, which putChunkHeader or putSendHeader
        // fills in later.
        buffer.put(0);
    }
    
    /* (non-Javadoc)
     * @see java.io.DataOutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        checkClosed();
        if (this.sendInputStream != null)
        {
            throw new IOException("Can't write to a message/packet, which is filled from a InputStream");
        }
        
        try
        {
            // Uses <= so the footer room is never used for data: with footerSize 6 and 6 bytes
            // left, the current buffer is sent as a chunk and the byte goes into a new one.
            if (this.buffer.remaining() <= this.footerSize)
            {
                sendMessageChunk();
                allocateNewBuffer();
            }            
            this.buffer.put(b);
        }
        catch (Throwable e)
        {
            // Checking again here turns a failure caused by a concurrent cancel into the same
            // Sending aborted error; other errors are wrapped as IOException.
            checkClosed();
            throw e instanceof IOException ? (IOException)e : new IOException(e.toString());
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.DataOutputStream#write(byte[], int, int)
     */
    public void write(byte[] data, int offset, int len) throws IOException
    {
        checkClosed();
        if (this.sendInputStream != null)
        {
            throw new IOException("Can't write to a message/packet, which is filled from a InputStream");
        }
        if (this.connection.endPoint.log.isDebugOn())
        {
            this.connection.endPoint.log.debug("write at buffer pos: " + this.buffer.position() + " remainig: " + this.buffer.remaining() + " data len: " + len);
        }
        
        try
        {
            // This is the room left before the footer. For example, with room 100 and len 250, 100
            // bytes go here and the next round of the loop writes the remaining 150 into a fresh buffer.
            int remaining;
            while (len > (remaining = this.buffer.remaining() - footerSize))
            {
                if (this.connection.endPoint.log.isDebugOn())
                {
                    this.connection.endPoint.log.debug("remainig > len - " + remaining);
                }
                this.buffer.put(data, offset, remaining);
                sendMessageChunk();
                allocateNewBuffer();
                offset += remaining;
                len -= remaining;
            }
            if (this.connection.endPoint.log.isDebugOn())
            {
                this.connection.endPoint.log.debug("remainig <= len - " + remaining);
            }
            // After the loop, len fits and may fill the buffer exactly up to the footer; the next
            // write then sends the chunk.
            this.buffer.put(data, offset, len);
        }
        catch (Throwable e)
        {
            checkClosed();
            throw e instanceof IOException ? (IOException)e : new IOException(e.toString());
        }
    }
    
    /**
     * Fills chunks straight from is rather than from write calls. Chunks are sent on this thread
     * until the window has room for only one more. The stream is then stored and the method
     * returns, leaving packetConfirmed to read and send the rest. If the stream ends first, the
     * final chunk goes out here and the stream is closed.
     */
    void sendFromInputStream(InputStream is) throws IOException
    {
        checkClosed();
        if (this.sendInputStream != null)
        {
            throw new IOException("Can't send more than one stream in a single message/packet!");
        }
        
        this.connection.endPoint.log.debug("Begin async writing at chunk seqNum: " + this.chunkSeqNum + " buffer position: " + buffer.position());
        try
        {
            // readFrom reads only into the space before the footer, and the loop runs while it
            // returns true; the buffer as the final call left it is sent by flushSendStream.
            while (this.buffer.readFrom(is, buffer.remaining() - footerSize))
            {
                synchronized (this)
                {
                    // Testing against MAX_UNCONFIRMED - 1 stops one chunk before blockWriter
                    // would, so this thread never waits. With lastConfirmedPacket 0 and
                    // chunkSeqNum 4, the filled buffer stays unsent, and the next confirmation
                    // numbers it 5 and sends it.
                    if (this.chunked && ((this.chunkSeqNum - this.lastConfirmedPacket) & 0xFFFF) >= MAX_UNCONFIRMED - 1)
                    {
                        sendInputStream = is;
                        waitingConfirmation = true;
                        return;
                    }
                }
                
                sendMessageChunk();
                synchronized (this)
                {
                    // Same test after a send. This buffer is already finished, so the next
                    // confirmation makes its response buffer the current one and reads on into it.
                    if (this.chunked && ((this.chunkSeqNum - this.lastConfirmedPacket) & 0xFFFF) >= MAX_UNCONFIRMED - 1)
                    {
                        sendInputStream = is;
                        waitingConfirmation = true;
                        return;
                    }
                }
                allocateNewBuffer();
            }
                        
            try
            {
                // sendInputStream is still null here, so flushSendStream sends the final chunk,
                // waiting in blockWriter if the window is full.
                flushSendStream(true);
            }
            finally
            {
                // The stream is closed here whether or not the final send succeeds.
                is.close();
            }
        }
        catch (Throwable e)
        {
            // The stream may not be stored yet, so cancel0 would not close it.
            try
            {
                is.close();
            }
            catch (IOException e1)
            {
                // ignore
            }
            checkClosed();
            
            // cancel0 marks the stream canceled and, when chunks were already sent, follows them
            // with an abort frame.
            cancel0();
            
            throw e instanceof IOException ? (IOException)e : new IOException(e.toString());
        }
    }
    
    Buffer getBuffer()
    {
        return this.buffer;
    }
    
    /**
     * The put(0) reserves the header byte at the buffer offset; data starts right after it.
     */
    protected void allocateNewBuffer() throws IOException
    {
        Buffer result = this.connection.transportConn.getBufferedOutput();
        result.put(0);
        
        this.buffer = result;
    }
    
    /**
     * Sends the current buffer as one chunk. The first chunk fixes the packet id, assigning one
     * for an async stream or registering the request's id for a sync response. It is numbered 0
     * without a window check, since nothing is unconfirmed yet; later chunks take the next number
     * and may block.
     */
    protected synchronized void sendMessageChunk() throws IOException
    {
        // A chunk is numbered and sent under the lock, so a cancel comes before or after a whole
        // chunk, and a cancelled stream sends no more chunks.
        if (this.canceled)
        {
            throw new IOException("Sending aborted.");
        }
        if (!chunked)
        {
            if (!sync && !syncResponse)
            {
                this.packetId = this.connection.assignPacketId(this); 
            }
            else if (syncResponse)
            {
                this.connection.mapPacketId(this, packetId);
            }
            
            this.chunkSeqNum = 0;
            chunked = true;
            prepareSendChunk();
        }
        else
        {
            this.chunkSeqNum = (this.chunkSeqNum + 1) & 0xFFFF;
            prepareSendChunk();
            // True means the writer waited and packetConfirmed has already sent this chunk for it,
            // so the chunk is not finished a second time here.
            if (blockWriter(this.chunkSeqNum))
            {
                return;
            }
        }
        
        if (this.connection.endPoint.log.isDebugOn())
        {
            this.connection.endPoint.log.debug("Sending chunk num: " + this.chunkSeqNum + " [" + this.buffer.offset() + " - " + this.buffer.position() + "]");
        }
        buffer.finish();
    }
    
    /**
     * Sends the last chunk, or the whole message if nothing was chunked, and marks the stream sent
     * even if that fails. It returns without sending when the stream is already sent or an
     * input-stream pump owns the rest. With blocking false, the window is not checked.
     */
    protected synchronized void flushSendStream(boolean blocking) throws IOException
    {
        // As in sendMessageChunk, the final chunk goes out under the lock.
        if (this.canceled)
        {
            throw new IOException("Sending aborted.");
        }
        else if (this.sent || this.sendInputStream != null)
        {
            return;
        }
        
        prepareSend();
        
        try
        {
            // An unchunked send has no sequence number to hold back.
            if (chunked && blocking)
            {
                if (blockWriter(this.chunkSeqNum))
                {
                    return;
                }
            }
            
            if (this.connection.endPoint.log.isDebugOn())
            {
                this.connection.endPoint.log.debug("Sending last chunk num: " + this.chunkSeqNum + " [" + this.buffer.offset() + " - " + this.buffer.position() + "], packetId: " + this.packetId + ", header:" + this.buffer.get(this.buffer.offset()));
            }
            buffer.finish();
        }
        finally
        {
            setSent();
        }
    }
    
    private void setSent()
    {
        boolean toClear;
        
        synchronized (this)
        {
            this.sent = true;
            // The connection's packet id is released only once nothing more can come for it. A
            // sync request also needs its acknowledgement; setSyncResponse clears the id itself if
            // the response arrived first. Other streams have an id registered only if they were
            // chunked.
            toClear = this.sync ? this.acknowledged : this.chunked;
        }
            
        if (toClear)
        {
            this.connection.clearSentPacket(this.packetId);
        }
    }
    
    /**
     * Appends the packet id and sequence number after the chunk data, in the footer room, then
     * sets the header byte at the buffer offset.
     */
    protected void prepareSendChunk() throws IOException
    {
        BufferUtils.putUnsignedShort(buffer, packetId);
        BufferUtils.putUnsignedShort(buffer, this.chunkSeqNum);
        
        putChunkHeader();
    }
    
    /**
     * Trailer for the final send: id and next sequence number if chunked, only the id for a sync
     * request or response sent whole, and nothing for a whole async message.
     */
    protected void prepareSend() throws IOException
    {
        if (chunked)
        {
            this.chunkSeqNum = (this.chunkSeqNum + 1) & 0xFFFF;
            BufferUtils.putUnsignedShort(buffer, packetId);
            BufferUtils.putUnsignedShort(buffer, this.chunkSeqNum);
        }
        else if (this.sync || this.syncResponse)
        {
            BufferUtils.putUnsignedShort(buffer, packetId);
        }
        
        putSendHeader();
    }

    protected void putChunkHeader() throws IOException
    {
        this.buffer.put(this.buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, false, true, false));
    }
    
    protected void putSendHeader() throws IOException
    {
        this.buffer.put(this.buffer.offset(), BufferUtils.makeSingleMessageHeader(sync, false, this.chunked, true));
    }
    
    protected int getCurrentPossition()
    {
        return this.buffer.position();
    }
    
    /**
     * Makes this stream the reply to a sync request, reusing the request's id; the first chunk
     * registers it with mapPacketId, and prepareSend writes it.
     */
    void setSyncResponsePacketId(int packetId)
    {
        this.syncResponse = true;
        this.packetId = packetId;
    }
    
    boolean isSync()
    {
        return this.sync;
    }
    
    boolean isSyncResponse()
    {
        return this.syncResponse;
    }
    
    int getPacketId()
    {
        return this.packetId;
    }
    
    public Connection getConnection()
    {
        return this.connection;
    }
    
    /**
     * Waits on the monitor, which releases it for packetConfirmed and cancel0, until seqNum is
     * fewer than MAX_UNCONFIRMED past the last confirmation. Interrupts are swallowed and the
     * condition is checked again; a cancel ends the wait with an exception. The result tells the
     * caller whether the chunk was left for packetConfirmed to send.
     */
    private synchronized boolean blockWriter(int seqNum) throws IOException
    {
        boolean wasBlocked = false;
        while (((seqNum - this.lastConfirmedPacket) & 0xFFFF) >= MAX_UNCONFIRMED)
        {
            if (this.canceled)
            {
                throw new IOException("Sending aborted.");
            }
            
            if (this.connection.endPoint.log.isDebugOn())
            {
                this.connection.endPoint.log.debug("Blocking writer at seqNum: " + seqNum + ". Last confirmed: " + this.lastConfirmedPacket);
            }
            
            wasBlocked = true;
            this.waitingConfirmation = true;
            try
            {
                wait();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        return wasBlocked;
    }
    
    public void cancel0()
    {
        boolean writerBlocked;
        Buffer buffer;
        synchronized (this)
        {
            // Cancels at most once, and never after a complete send.
            if (this.canceled || this.sent)
            {
                return;
            }
            
            // A writer waiting in blockWriter holds a chunk that is numbered but not sent.
            writerBlocked = this.waitingConfirmation && this.sendInputStream == null;
            buffer = this.buffer;
            this.canceled = true;
            closeInputStream();
            notifyAll();
        }
        
        if (!this.connection.isClosed())
        {
            this.connection.clearSentPacket(this.packetId);
        }
        // Earlier chunks have already been finished, so a separate frame carrying the packet id
        // and the next sequence number is sent. The unsent chunk of a blocked writer is replaced
        // by it under its own number. Otherwise a writer may still be filling the current buffer,
        // or has just sent it, so the frame gets a buffer of its own. An unchunked stream's buffer
        // is only discarded.
        if (chunked && !this.connection.isClosed())
        {
            try
            {
                if (!writerBlocked)
                {
                    this.chunkSeqNum = (this.chunkSeqNum + 1) & 0xFFFF;
                    buffer = this.connection.transportConn.getBufferedOutput();
                }
                buffer.position(buffer.offset());
                buffer.put(BufferUtils.PROTOCOL_BIT | BufferUtils.ABORT_BITS);
                BufferUtils.putUnsignedShort(buffer, packetId);
                BufferUtils.putUnsignedShort(buffer, this.chunkSeqNum);
                buffer.finish();
            }
            catch (IOException e)
            {
                this.connection.endPoint.log.error(e.toString(), e);
            }
        }
        else
        {
            discardBuffer0();
        }
    }
    
    /**
     * Receives a confirmed sequence number and a buffer the stream may use for its next chunk; a
     * buffer it does not use is disposed. It either sends the pending chunk of a blocked writer or
     * moves a paused input-stream pump forward by one chunk.
     */
    void packetConfirmed(int seqNum, Buffer response)
    {
        if (this.connection.endPoint.log.isDebugOn())
        {
            this.connection.endPoint.log.debug("Confiriming chunk: " + seqNum + ". Last confirmed is: " 
                + this.lastConfirmedPacket);
        }
        
        synchronized (this)
        {
            // lessThan compares numbers that wrap at 65536, so a late or duplicate confirmation
            // cannot move lastConfirmedPacket back.
            if (BufferUtils.lessThan(this.lastConfirmedPacket, seqNum))
            {
                this.lastConfirmedPacket = seqNum;
            }
            if (!this.waitingConfirmation || this.canceled)
            {
                this.connection.endPoint.log.debug(" No one is waiting for confirmation !!!!");
                BufferUtils.disposeBuffer(response);
                return;
            }
        
            // A confirmation that leaves the window still full only records progress.
            if (((this.chunkSeqNum - this.lastConfirmedPacket) & 0xFFFF) >= MAX_UNCONFIRMED)
            {
                if (this.connection.endPoint.log.isDebugOn())
                {
                    this.connection.endPoint.log.debug(" Still cannot send: " + this.chunkSeqNum + "-" 
                        + this.lastConfirmedPacket + ">=" + MAX_UNCONFIRMED);
                }
                BufferUtils.disposeBuffer(response);
                return;
            }
        
            try
            {
                if (sendInputStream == null)
                {
                    if (this.connection.endPoint.log.isDebugOn())
                    {
                        this.connection.endPoint.log.debug("Sending (2) chunk num: " + this.chunkSeqNum + " [" + this.buffer.offset() + " - " + this.buffer.position() + "]");
                    }
                    // The blocked writer's chunk was fully prepared in sendMessageChunk or
                    // flushSendStream. replace hands its contents to response, which is sent here,
                    // and the writer, woken by notifyAll, skips its own finish.
                    this.buffer.replace(response);
                    response.finish();
                    
                    notifyAll();
                    this.waitingConfirmation = false;
                    return;
                }
                
                // A finished buffer means the last chunk already went out, so response becomes the
                // new buffer and reading continues below. Otherwise the buffer holds data read
                // before the pump paused, which is moved into response, numbered and sent.
                // adjustOffset shifts the message start by the difference in offsets.
                if (this.buffer == null || this.buffer.finished())
                {
                    this.buffer = response;
                    resetCurrentMessageBeginPos();
                    this.waitingConfirmation = false;
                }
                else
                {
                    int oldBufferOffset = buffer.offset();
                    this.buffer.replace(response);
                    this.buffer = response;
                    adjustOffset(oldBufferOffset - buffer.offset());
                    
                    this.chunkSeqNum = (this.chunkSeqNum + 1) & 0xFFFF;
                    prepareSendChunk();
                    if (this.connection.endPoint.log.isDebugOn())
                    {
                        this.connection.endPoint.log.debug("Sending (3) chunk num: " + this.chunkSeqNum + " [" + response.offset() + " - " + response.position() + "]");
                    }
                    this.buffer.finish();
                    return;
                }
            }
            catch (IOException e)
            {
                this.connection.endPoint.log.error(e.toString(), e);
                
                // On failure the response buffer is disposed and the whole stream is aborted.
                BufferUtils.disposeBuffer(response);
                
                cancel0();
                return;
            }
        }
        
        try
        {
            // Reserves the header byte in the new buffer before reading into it; the read runs
            // outside the lock.
            this.buffer.put(0);
            if (this.buffer.readFrom(this.sendInputStream, this.buffer.remaining() - footerSize))
            {
                this.chunkSeqNum = (this.chunkSeqNum + 1) & 0xFFFF;
                prepareSendChunk();
                if (this.connection.endPoint.log.isDebugOn())
                {
                    this.connection.endPoint.log.debug("Sending (4) chunk num: " + this.chunkSeqNum + " [" + response.offset() + " - " + response.position() + "]");
                }
                
                // waitingConfirmation is set again, so the next confirmation reads and sends the
                // chunk after this one.
                synchronized (this)
                {
                    this.buffer.finish();
                    this.waitingConfirmation = true;
                }
            }
            else
            {
                // When readFrom returns false, the stream is closed and the buffer, with whatever
                // it holds, goes out as the final chunk.
                closeInputStream();
                sendStreamFinished();
            }
        }
        catch (IOException e)
        {
            this.connection.endPoint.log.error(e.toString(), e);
            
            cancel0();
            return;
        }
    }
    
    /**
     * Clears sendInputStream and marks the stream sent even if the final send fails, so no later
     * confirmation or flush treats the pump as active.
     */
    protected void sendStreamFinished() throws IOException
    {
        try
        {
            prepareSend();
            if (this.connection.endPoint.log.isDebugOn())
            {
                this.connection.endPoint.log.debug("Sending (5) chunk num: " + this.chunkSeqNum + " [" + this.buffer.offset() + " - " + this.buffer.position() + "]");
            }
            this.buffer.finish();
        }
        finally
        {
            this.sendInputStream = null;
            setSent();
        }
    }
    
    protected void resetCurrentMessageBeginPos()
    {
        // Do nothing by default.
        // Packets override this to reset the current message begin position.
    }
    
    protected void adjustOffset(int delta)
    {
        // Do nothing by default.
        // For packets this method should adjust current message begin position.
    }
    
    void cancel()
    {
        cancel0();
    }
    
    /**
     * A chunked stream already has chunks on the wire, so it is aborted through cancel0; otherwise
     * the unsent buffer is only released.
     */
    void discardBuffer()
    {
        if (chunked)
        {
            cancel0();
            return;
        }
        discardBuffer0();
    }
    
    /**
     * Takes the buffer under the lock, so only one caller gets it, then rewinds it to its offset
     * before finishing it; errors are ignored.
     */
    protected void discardBuffer0()
    {
        Buffer buff;
        synchronized (this)
        {
            buff = this.buffer;
            this.buffer = null;
        }
        if (buff != null)
        {
            try
            {
                buff.position(buff.offset());
                buff.finish();
            }
            catch (Exception e)
            {
                // ignore 
            }
        }
    }
    
    /**
     * Blocks until setSyncResponse, setSyncResponseError or connectionClosed sets acknowledged. A
     * cancel without acknowledgement ends with the stored error or Message canceled. An
     * acknowledged error is thrown after the wait; otherwise the response object is returned.
     */
    protected Object waitForSyncResponse() throws IOException
    {
        if (this.connection.endPoint.log.isDebugOn())
        {
            this.connection.endPoint.log.debug("Waiting for response on packet: " + this.packetId);
        }
        synchronized (this)
        {
            while (!this.acknowledged)
            {
                if (this.connection.isClosed())
                {
                    throw new IOException("Connection is closed !");
                }
                if (this.canceled)
                {
                    throw new IOException(this.error != null ? this.error : "Message canceled.");
                }
                
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
        
        if (this.error != null)
        {
            throw new IOException(this.error);
        }
        
        return this.response;
    }
    
    void setSyncResponseError(String errorMessage)
    {
        // Ignored for non-sync streams. The request is marked both acknowledged and canceled, so
        // the waiter throws the error and no more chunks go out; then the id and the buffer are
        // freed.
        if (!sync)
        {
            return;
        }
        
        synchronized (this)
        {
            this.acknowledged = true;
            this.error = errorMessage;
            this.canceled = true;
            closeInputStream();
            
            notifyAll();
        }
        
        this.connection.clearSentPacket(this.packetId);
        discardBuffer0();
    }
    
    void setSyncResponse(Object response)
    {
        boolean toClear = false;
        synchronized (this)
        {
            this.acknowledged = true;
            this.response = response;
            // If the request is still being sent, setSent clears the id when sending ends, because
            // acknowledged is now true.
            if (this.sent)
            {
                toClear = true;
            }
                
            notifyAll();
        }
        if (toClear)
        {
            this.connection.clearSentPacket(this.packetId);
        }
    }
    
    void connectionClosed(String errorMessage)
    {
        // Only local state is reset: waiters wake and fail, a sync waiter gets errorMessage, and
        // the buffer is discarded.
        synchronized (this)
        {
            this.canceled = true;
            
            if (sync)
            {
                acknowledged = true;
                this.error = errorMessage;
            }
            
            closeInputStream();
            notifyAll();
        }
        discardBuffer0();
    }
    
    /**
     * Nothing is sent on flush; data leaves only when a chunk fills or flushSendStream runs.
     */
    public void flush() throws IOException 
    {
    }
    
    /**
     * Closing neither sends nor cancels the stream.
     */
    public void close() throws IOException
    {
    }

    protected int getWritten()
    {
        // written is DataOutputStream's counter; the write overrides here never add to it, and
        // clearWritten resets it.
        return written;
    }
    
    protected void clearWritten()
    {
        this.written = 0;
    }
    
    private void closeInputStream()
    {
        if (this.sendInputStream != null)
        {
            try
            {
                this.sendInputStream.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }
    
    private void checkClosed() throws IOException
    {
        if (isClosed())
        {
            throw new IOException("Sending aborted.");
        }
    }
    
    protected boolean isClosed()
    {
        // A stream counts as closed once it is canceled or fully sent, and every write and new
        // message is then refused.
        return this.canceled || this.sent;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return 
              (this.sync ? "Sync" : this.syncResponse ? "Sync Response" : "Async")
            + ", "
            + "Packet Id: " + this.packetId
            + ", "
            + "Chunked: " + this.chunked
            + ", "
            + (this.chunked ? "Current Cunk Num: " + this.chunkSeqNum 
                           + ", "
                           + "Last Confirmed Chunk: " + this.lastConfirmedPacket
                           + ", "
                           : "")
            + (this.syncResponse ? "Ackonwledged: " + this.acknowledged
                           + ", "
                           : "")
            + "Sent: " + this.sent
            + ", "
            + "Canceled: " + this.canceled;
    }
}
