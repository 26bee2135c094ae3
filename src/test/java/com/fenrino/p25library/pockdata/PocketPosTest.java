/*
 * Checks that FrameUnpack works on a pack inside a larger buffer and returns null for packs it
 * must reject.
 */
package com.fenrino.p25library.pockdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PocketPosTest {
    @Test
    public void frameUnpackStripsDelimitersFromPackAtOffset() {
        byte[] buf = {0x11, (byte) 0xc0, 0x03, 0x04, (byte) 0xc1, 0x22};
        // Offset 1 and length 4 select c0 03 04 c1, so the surrounding 0x11 and 0x22 are ignored.
        assertArrayEquals(new byte[]{0x03, 0x04}, PocketPos.FrameUnpack(buf, 1, 4));
    }

    @Test
    public void frameUnpackRejectsPackWithoutDelimitersOrData() {
        // A missing start byte, a missing end byte, and a pack with nothing between its delimiters
        // each give null.
        assertNull(PocketPos.FrameUnpack(new byte[]{0x03, (byte) 0xc1}, 0, 2));
        assertNull(PocketPos.FrameUnpack(new byte[]{(byte) 0xc0, 0x03}, 0, 2));
        assertNull(PocketPos.FrameUnpack(new byte[]{(byte) 0xc0, (byte) 0xc1}, 0, 2));
    }
}
