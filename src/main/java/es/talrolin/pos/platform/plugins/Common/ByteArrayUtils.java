/*
 * Bridges ArrayList<Byte> and byte[]: toByteArray unboxes a list into an array of the same length,
 * and addRange appends an array's bytes to a list in order.
 */
package es.talrolin.pos.platform.plugins.Common;

import java.util.ArrayList;

public class ByteArrayUtils {
    public static byte[] toByteArray(ArrayList<Byte> byteList) {
        byte[] bytes = new byte[byteList.size()];
        int i = 0;
        for (Byte b : byteList) {
            bytes[i++] = b;
        }
        return bytes;
    }

    public static void addRange(ArrayList<Byte> target, byte[] range) {
        for (byte b : range) {
            target.add(b);
        }
    }
}
