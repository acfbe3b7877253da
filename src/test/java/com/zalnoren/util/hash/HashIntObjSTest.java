/*
 * Checks the int-to-object hash map from an initial size of 2 as 1000 keys force growth, then
 * replacing a value, removing every other key and looking all keys up again.
 */
package com.zalnoren.util.hash;

import static org.junit.Assert.*;

import org.junit.Test;

public class HashIntObjSTest {

    @Test
    public void storesFindsAndRemovesThroughGrowthAndCollisions() {
        HashIntObjS map = new HashIntObjS(2);
        // Packet ids step by 2 and wrap at 16 bits, as the connection assigns them.
        for (int id = 0; id < 2000; id += 2) {
            assertNull(map.put(id, "v" + id));
        }
        assertEquals(1000, map.size());
        assertEquals("v10", map.put(10, "w10"));
        for (int id = 0; id < 2000; id += 4) {
            assertEquals("v" + id, map.remove(id));
        }
        assertNull(map.remove(4));
        assertEquals(500, map.size());
        for (int id = 0; id < 2000; id += 2) {
            // Multiples of 4 were removed, 10 keeps its replaced value and the rest keep their
            // first one; the values array must then hold exactly the 500 left.
            assertEquals(id % 4 == 0 ? null : id == 10 ? "w10" : "v" + id, map.get(id));
        }
        int filled = 0;
        for (Object v : map.values) {
            if (v != null) {
                filled++;
            }
        }
        assertEquals(500, filled);
    }
}
