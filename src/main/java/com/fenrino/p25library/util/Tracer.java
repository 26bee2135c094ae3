/*
 * Formats byte arrays as readable hex for logs and test checks.
 */
package com.fenrino.p25library.util;

public class Tracer {
    /**
     * @return the bytes as lowercase two-digit hex separated by single spaces, e.g. "c0 01 02 c1"
     */
    public static String dump(byte[] dataBuf) {
        StringBuilder sb = new StringBuilder();
        for (byte b : dataBuf) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // %02x prints a byte as its unsigned value, so (byte) 0xc0 shows as c0.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
