/*
 * Packs several messages into one outgoing packet, writing each as a type code, an optional
 * extended type name and its data, followed by a two-byte size. When a buffer fills, the inherited
 * chunking sends the packet in pieces. The per-chunk message count then decides between the
 * single-message and multi-message header, and whether a still-open message gets a continuation
 * size flagged with 0x8000. beginMessage closes the previous message before opening the next, so
 * only the latest message can be open, and cancelCurrentMessage can roll it back.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

public class SendPacketImpl extends SendOutputStream implements Packet
{
    /**
     * Messages begun in the whole packet; only the last one can be reached through getMessage.
     */
    private int allMessageNum;
    /**
     * Messages begun in the current chunk. A value of 1 selects the single-message header, and
     * putChunkHeader resets it to 1 when a message carries over into the next chunk, else to 0.
     */
    private int currChunkMessageNum = 0;
    private Message currentMessage;
    
    /**
     * Buffer position where the open message's type code starts; its size is the distance from
     * here to the current position.
     */
    private int currentMessageBeginPos;

    public SendPacketImpl(ConnectionImpl connection, boolean sync) throws IOException
    {
        // Footer room of 6: the two-byte message size from prepareSendChunk plus the two-byte
        // packet id and the two-byte sequence number from the base class.
        super(connection, sync, 6);
        
        this.allMessageNum = 0;
    }
    
    public SendPacketImpl(ConnectionImpl connection, Buffer buffer) throws IOException
    {
        super(connection, buffer, 6);
        
        this.allMessageNum = 0;
    }
    
    public void addMessage(Message message)
    {
        // SendMessageImpl instances and null are skipped, and IO errors from the writes below are
        // swallowed, so the caller never sees a failure.
        if (message == null || message instanceof SendMessageImpl)
        {
            return;
        }
        
        try
        {
            beginMessage();
            this.currentMessage = message;
            
            int typeCode = message.getTypeCode();
            write(typeCode);
            if (typeCode == Message.EXT_TYPE_CODE)
            {
                String type = message.getType();
                BufferUtils.writeMessageType(this, type);
            }
            write(message.getData());
        }
        catch (IOException e)
        {
            // ignore 
        }
    }
    
    public Message getMessage(int n)
    {
        // Only the most recent message is kept, so any other index gives null: with three
        // messages, getMessage(2) returns it and getMessage(0) returns null.
        return (n != this.allMessageNum - 1) ? null : this.currentMessage;
    }
    
    public int getSize()
    {
        return this.allMessageNum;
    }
    
    public Message beginMessage(int type) throws IOException
    {
        beginMessage();
        
        this.currentMessage = new SendMessageImpl(type, false);
        ((SendMessageImpl)this.currentMessage).init(this);
        return this.currentMessage;
    }
    
    public Message beginMessage(String sType) throws IOException
    {
        beginMessage();
        
        this.currentMessage = new SendMessageImpl(sType, false);
        ((SendMessageImpl)this.currentMessage).init(this);
        return this.currentMessage;
    }
    
    public Packet sendPacket() throws IOException
    {
        if (this.sync)
        {
            return getConnection().sendSync(this);
        }
        
        getConnection().send(this);
        return null;
    }
    
    /**
     * Async packets only. Sends the messages collected so far as a chunk right away; raising the
     * count makes a chunk whose sizes are all written use the multi-message header.
     */
    public void flushMessages() throws IOException
    {
        if (this.sync)
        {
            throw new IOException("This method is not applicable for synchronous packets.");
        }
        
        if (this.currChunkMessageNum == 0 && this.currentMessage == null)
        {
            return;
        }
        
        finishCurrentMessage();
        this.currChunkMessageNum++;
        
        sendMessageChunk();
        allocateNewBuffer();
    }
    
    public boolean hasMoreMessages()
    {
        return false;
    }
    
    public Message getNextMessage()
    {
        return null;
    }
    
    public void cancel()
    {
        super.cancel();
    }
    
    protected void allocateNewBuffer() throws IOException 
    {
        super.allocateNewBuffer();
        // Messages in a new buffer start right after its reserved header byte.
        this.currentMessageBeginPos = getCurrentPossition();
    }
    
    protected void prepareSendChunk() throws IOException 
    {
        this.connection.endPoint.log.debug("Preparing message chunk:");
        
        // With a single message in the chunk, no size is written and the single-message header
        // stands for it. For example, a message begun at 20 with the position at 120 gets 100 |
        // 0x8000 = 0x8064.
        if (this.currChunkMessageNum > 1)
        {
            if (this.currentMessage != null)
            {
                // Set the high bit in the size of the message that continues in the next chunk.
                int size = getCurrentPossition() - this.currentMessageBeginPos | 0x8000;
                if (this.connection.endPoint.log.isDebugOn())
                {
                    this.connection.endPoint.log.debug("writing message size at: " + this.buffer.position() + " size: " + size);
                }
                BufferUtils.putUnsignedShort(this.buffer, size);
            }
        }
        
        super.prepareSendChunk();
    }
    
    protected void putChunkHeader() throws IOException
    {
        if (this.currChunkMessageNum == 1)
        {
            this.buffer.put(this.buffer.offset(), BufferUtils.makeSingleMessageHeader(this.sync, this.syncResponse, true, false));
        }
        else
        {
            this.buffer.put(this.buffer.offset(), BufferUtils.makeMultiMessageHeader(this.sync, this.syncResponse, true, false));
        }
        
        // A message still open continues into the next chunk and counts as its first message
        // there.
        this.currChunkMessageNum = this.currentMessage == null ? 0 : 1;
    }
    
    protected void prepareSend() throws IOException 
    {
        // A lone message in the final chunk gets no size, matching the single-message header that
        // putSendHeader then chooses.
        if (this.currChunkMessageNum > 1)
        {
            finishCurrentMessage();
        }
        this.currentMessage = null;
        
        super.prepareSend();
    }
    
    protected void putSendHeader() throws IOException
    {
        if (this.currChunkMessageNum == 1)
        {
            this.buffer.put(this.buffer.offset(), BufferUtils.makeSingleMessageHeader(this.sync, this.syncResponse, this.chunked, true));
        }
        else
        {
            this.buffer.put(this.buffer.offset(), BufferUtils.makeMultiMessageHeader(this.sync, this.syncResponse, this.chunked, true));
        }
    }
    
    protected void resetCurrentMessageBeginPos()
    {
        // The +1 skips the header byte reserved at the offset of the buffer that packetConfirmed
        // hands in.
        this.currentMessageBeginPos = this.buffer.offset() + 1;
    }
    
    protected void adjustOffset(int delta)
    {
        // delta is the old offset minus the new one; with offsets 0 and 16 it is -16, and the
        // begin position moves up by 16.
        this.currentMessageBeginPos -= delta;
    }
    
    /**
     * Refuses a finished packet, writes the previous message's size, and starts a new chunk if
     * only footer room is left. The extra count before sending makes a chunk holding one finished
     * message use the multi-message header that matches the size just written.
     */
    private void beginMessage() throws IOException
    {
        if (this.canceled || this.sent)
        {
            throw new IOException("Already sent.");
        }
        
        finishCurrentMessage();
        if (this.buffer.remaining() <= this.footerSize)
        {
            this.currChunkMessageNum++;
            sendMessageChunk();
            allocateNewBuffer();
        }
        // getWritten then counts only bytes written for this message.
        clearWritten();
        
        this.currentMessageBeginPos = getCurrentPossition();
        if (this.connection.endPoint.log.isDebugOn())
        {
            this.connection.endPoint.log.debug("begin message at pos: " + this.currentMessageBeginPos);
        }
        
        this.allMessageNum++;
        this.currChunkMessageNum++;
    }
    
    private void finishCurrentMessage() throws IOException
    {
        if (this.currentMessage != null)
        {
            // Size of the message data written since the message began.
            int size = getCurrentPossition() - this.currentMessageBeginPos;
            if (this.connection.endPoint.log.isDebugOn())
            {
                this.connection.endPoint.log.debug("finish message at pos: " + getCurrentPossition() + " message size: " + size);
            }
            // The size follows the data: a message begun at 1 with a type byte and 10 data bytes
            // ends at 12, and size 11 goes into bytes 12 and 13.
            BufferUtils.putUnsignedShort(this.buffer, size);
            this.currentMessage = null;
        }
    }
    
    void cancelCurrentMessage(Message message)
    {
        // Only the open message can be canceled; any other is ignored, and the position rewinds to
        // the message start.
        if (message != this.currentMessage)
        {
            return;
        }
            
        this.buffer.position(this.currentMessageBeginPos);
        if (this.chunked && this.currChunkMessageNum == 1)
        {
            // Part of the message has already been sent, so write a cancel marker instead of dropping it.
            BufferUtils.putUnsignedShort(this.buffer, 0xC000);
            // A count of 2 makes the next header the multi-message one.
            this.currChunkMessageNum = 2;
            // The marker ends the message: no size is written after it.
            this.currentMessage = null;
        }
        else
        {
            // A message that never left this buffer is dropped as if it had never begun.
            this.currentMessage = null;
            this.allMessageNum--;
            this.currChunkMessageNum--;
        }
    }
    
    void sendSyncResponseError() throws IOException
    {
        // Send only the header and the packet id.
        this.buffer.put(this.buffer.offset(), BufferUtils.PROTOCOL_BIT | BufferUtils.SYNC_BIT | BufferUtils.SYNC_RESPONSE_BIT);
        this.buffer.putShort(this.buffer.offset() + 1, getPacketId());
        // The position is set just past the two id bytes, so the frame is the header plus the id.
        this.buffer.position(this.buffer.offset() + 3);
        this.buffer.finish();
        // The error is the whole response: a later flush sends nothing more.
        this.sent = true;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return    "Packet"
                + " - "
                + super.toString()
                + ", "
                + "Total Message Num: " + this.allMessageNum
                + ", "
                + "Current Chunk Message Num: " + this.currChunkMessageNum
                + ", "
                + "Current Message Begin Pos: " + this.currentMessageBeginPos;
    }

    public void switchToAsyncProcessing()
    {
        throw new UnsupportedOperationException();
    }
}
