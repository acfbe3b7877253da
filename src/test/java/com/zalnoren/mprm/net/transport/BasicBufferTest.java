/*
 * Checks BasicBuffer, a window of an offset and a length over a byte array. Relative puts and gets
 * advance the position, while absolute ones use a given index and leave the position alone. Every
 * access outside the window throws IndexOutOfBoundsException. The last test covers reading from
 * and writing to streams, and handing the content over to another buffer with replace.
 */
package com.zalnoren.mprm.net.transport;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BasicBufferTest {

    @Test
    public void relativeAndAbsoluteAccess() {
        // The window starts at offset 4 with length 20, so position is 4 and limit 4 + 20 = 24.
        BasicBuffer b = new BasicBuffer(new byte[32], 4, 20);
        assertEquals(4, b.position());
        assertEquals(24, b.limit());
        // 1 + 2 + 4 + 8 = 15 bytes are written, moving position to 19 and leaving 20 - 15 = 5.
        b.put(0xAB).putShort(0xFFFE).putInt(-2).putLong(0x0102030405060708L);
        assertEquals(15, b.consumed());
        assertEquals(5, b.remaining());
        // Absolute puts at 19 and 20 leave the position at 19.
        b.put(19, 0x7F);
        b.putShort(20, 258);
        assertEquals(19, b.position());
        assertEquals(0x7F, b.get(19));
        // 258 is 0x0102 and the byte at 20 is 1, so the high byte is stored first.
        assertEquals(1, b.packet()[20]);
        assertEquals(258, b.getShort(20));

        b.position(4);
        assertEquals(0xAB, b.get());
        assertEquals(0xFFFE, b.getShort());
        assertEquals(-2, b.getInt());
        assertEquals(0x0102030405060708L, b.getLong());
        // The absolute offsets follow the earlier layout: the int starts at 4 + 1 + 2 = 7 and the
        // long at 7 + 4 = 11.
        assertEquals(0x0102030405060708L, b.getLong(11));
        assertEquals(-2, b.getInt(7));

        byte[] three = new byte[3];
        b.position(4);
        b.mark();
        // get(byte[]) returns the count read, 3, moving position from 4 to 7; the mark allows one
        // reset only.
        assertEquals(3, b.get(three));
        assertEquals(7, b.position());
        b.reset();
        assertEquals(4, b.position());
        try {
            b.reset();
            fail("the mark is used up");
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void accessOutsideTheWindowThrows() {
        // The window is indices 2 to 7 with limit 8, so index 1, index 8, an int at 6 (bytes 6 to
        // 9), positions 1 and 9, and 7 bytes into 6 all fail, and none of them moves the position.
        BasicBuffer b = new BasicBuffer(new byte[10], 2, 6);
        for (Runnable r : new Runnable[] {
            () -> b.put(1, 0), () -> b.put(8, 0), () -> b.get(8), () -> b.getInt(6),
            () -> b.position(1), () -> b.position(9), () -> b.put(new byte[7])}) {
            try {
                r.run();
                fail();
            } catch (IndexOutOfBoundsException e) {
            }
        }
        assertEquals(2, b.position());
        try {
            // 4 + 7 = 11 runs past an array of 10.
            new BasicBuffer(new byte[10], 4, 7);
            fail();
        } catch (IllegalArgumentException e) {
        }
        b.position(6);
        // At position 6 only 2 bytes remain, so 2 are read; with none left the next read throws
        // instead of returning 0.
        assertEquals(2, b.get(new byte[4]));
        try {
            b.get(new byte[4]);
            fail("nothing left to read");
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Test
    public void streamsFinishAndReplace() throws Exception {
        BasicBuffer b = new BasicBuffer(8);
        // Reads 5 of the 6 bytes and returns true when the count is met; the second call wants 2
        // but the stream has 1, so it returns false after moving position to 6.
        assertTrue(b.readFrom(new ByteArrayInputStream("abcdef".getBytes()), 5));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.writeTo(out);
        assertEquals("abcde", out.toString());
        assertFalse(b.readFrom(new ByteArrayInputStream("x".getBytes()), 2));
        assertEquals(6, b.position());

        BasicBuffer target = new BasicBuffer(4);
        // The target, created with size 4, ends with b's position and bytes, and b is finished, so
        // reading from it throws IllegalStateException.
        b.replace(target);
        assertTrue(b.finished());
        assertEquals(6, target.position());
        assertEquals('a', target.get(0));
        try {
            b.get(0);
            fail();
        } catch (IllegalStateException e) {
        }
        // A finished buffer cannot be the target of replace.
        target.finish();
        try {
            new BasicBuffer(2).replace(target);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
