/*
 * Takes one received pack, checks its 0xc0 start and 0xc1 end bytes, and returns only the contents
 * between them.
 */
package com.fenrino.p25library.pockdata;

import java.util.Arrays;

public class PocketPos {
    /**
     * @param buf    holds one pack at buf[offset .. offset+len), 0xc0 first and 0xc1 last
     * @return the bytes between the two delimiters, reply code first, or null when the pack lacks
     * either delimiter or has nothing between them
     */
    public static byte[] FrameUnpack(byte[] buf, int offset, int len) {
        // len < 3 rejects a pack with nothing between its delimiters, such as c0 c1.
        if (len < 3 || buf[offset] != (byte) 0xc0 || buf[offset + len - 1] != (byte) 0xc1) {
            return null;
        }
        return Arrays.copyOfRange(buf, offset + 1, offset + len - 1);
    }
}
