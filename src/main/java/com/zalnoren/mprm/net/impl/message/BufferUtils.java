/*
 * Packs packet flags into one header int and offers byte-level helpers for the message layer. The
 * header builders set PROTOCOL_BIT plus bits chosen from their arguments, and is() tests them
 * back. It also reads and writes big-endian unsigned shorts, writes and reads length-prefixed
 * message type names, and compares 16-bit positions across wrap-around.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Contains helper methods and constants.
 */
public class BufferUtils {

    public static final int CHANNEL_BIT = 1;

    public static final int SYNC_BIT = 1 << 0x1;

    public static final int SYNC_RESPONSE_BIT = 1 << 0x2;

    public static final int CHUNKED_PACKET_BIT = 1 << 0x3;

    public static final int CONFIRM_CHUNK_BIT = 1 << 0x4;

    /**
     * Equals CHUNKED_PACKET_BIT | CONFIRM_CHUNK_BIT (0x18), so is(flags, ABORT_BITS) holds only
     * when both are set.
     */
    public static final int ABORT_BITS = 0x3 << 0x3;

    public static final int MULTI_MESSAGE_BIT = 1 << 0x5;

    public static final int MORE_PACKETS_BIT = 1 << 0x6;

    public static final int PROTOCOL_BIT = 1 << 0x7;

    /**
     * High byte first, then the value whose low byte is the low byte.
     */
    public static void putUnsignedShort(Buffer buff, int number) {
        buff.put(number >>> 8);
        buff.put(number);
    }

    public static int getUnsignedShort(Buffer buff) {
        // Java evaluates operands left to right, so the first byte read becomes the high part.
        return buff.get() << 8 | buff.get();
    }

    public static int getUnsignedShort(Buffer buff, int position) {
        return buff.get(position) << 8 | buff.get(position + 1);
    }

    /**
     * sync wins over syncResponse. MORE_PACKETS_BIT is set only for chunked packets that are not
     * confirmations. Example: sync, chunked, not confirm gives 0x80|0x02|0x08|0x40 = 0xCA.
     */
    public static int makeSingleMessageHeader(boolean sync, boolean syncResponse, boolean chunked, boolean confirmChunk) {
        int result = PROTOCOL_BIT;
        if (sync) {
            result |= SYNC_BIT;
        } else if (syncResponse) {
            result |= SYNC_RESPONSE_BIT;
        }
        if (chunked) {
            result |= CHUNKED_PACKET_BIT;
            if (!confirmChunk) {
                result |= MORE_PACKETS_BIT;
            }
        }
        return result;
    }

    /**
     * Always chunked and on a channel. Example: initiator with confirmChunk gives
     * 0x80|0x01|0x08|0x02 = 0x8B.
     */
    public static int makeChannelChunkHeader(boolean initiator, boolean confirmChunk) {
        int result = PROTOCOL_BIT | CHANNEL_BIT | CHUNKED_PACKET_BIT;
        if (initiator) {
            result |= SYNC_BIT;
        } else {
            result |= SYNC_RESPONSE_BIT;
        }
        if (!confirmChunk) {
            result |= MORE_PACKETS_BIT;
        }
        return result;
    }

    /**
     * Same flag rules as makeSingleMessageHeader, plus MULTI_MESSAGE_BIT.
     */
    public static int makeMultiMessageHeader(boolean sync, boolean syncResponse, boolean chunked, boolean confirmChunk) {
        int result = PROTOCOL_BIT | MULTI_MESSAGE_BIT;
        if (sync) {
            result |= SYNC_BIT;
        } else if (syncResponse) {
            result |= SYNC_RESPONSE_BIT;
        }
        if (chunked) {
            result |= CHUNKED_PACKET_BIT;
            if (!confirmChunk) {
                result |= MORE_PACKETS_BIT;
            }
        }
        return result;
    }

    /**
     * True only when every bit of check is present in flags.
     */
    public static boolean is(int flags, int check) {
        return (flags & check) == check;
    }

    /**
     * OutputStream.write keeps only the low eight bits, so the length and each char each go out as
     * one byte.
     */
    public static void writeMessageType(OutputStream out, String type) throws IOException {
        out.write(type.length());
        for (int i = 0; i < type.length(); i++) {
            out.write(type.charAt(i));
        }
    }

    /**
     * At end of stream read() returns -1, which makes the array allocation throw. The bytes are
     * decoded with the platform default charset.
     */
    public static String readMessageType(DataInputStream in) throws IOException {
        int size = in.read();
        byte[] temp = new byte[size];
        in.readFully(temp);
        return new String(temp);
    }

    /**
     * Rewinds to the buffer's offset before finishing it. Any exception is ignored.
     */
    public static void disposeBuffer(Buffer buff) {
        try {
            buff.position(buff.offset());
            buff.finish();
        } catch (Exception e) {
        }
    }

    //return pos1 < pos2
    public static boolean lessThan(int pos1, int pos2) {
        // Treats positions as a wrapping sequence. Example: lessThan(0xFFF0, 0x0010) has a gap of
        // 0xFFE0 > 0x7fff, so it counts as wrapped and returns true.
        return pos1 < pos2 ? pos2 - pos1 < 0x7fff : pos1 - pos2 > 0x7fff;
    }

    //return pos1 <= pos2
    public static boolean lessThanOrEquals(int pos1, int pos2) {
        // Equal positions give a gap of 0, which is under 0x7fff, so the result is true.
        return pos1 <= pos2 ? pos2 - pos1 < 0x7fff : pos1 - pos2 > 0x7fff;
    }
}
