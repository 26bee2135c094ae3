/*
 * Copies the bytes of one card reply that follow the leading reply code and holds them for the
 * app.
 */
package com.fenrino.p25library;

import java.util.Arrays;

/**
 * One magnetic-card read: the card data that follows the reply code of the printer's reply.
 */
public class MagneticCardRecord {
    private final byte[] data;

    /**
     * @param reply one unpacked card reply, reply code first
     */
    MagneticCardRecord(byte[] reply) {
        // A reply holding only the code gives empty data, and an empty reply throws
        // IllegalArgumentException.
        this.data = Arrays.copyOfRange(reply, 1, reply.length);
    }

    public byte[] getData() {
        return data;
    }
}
