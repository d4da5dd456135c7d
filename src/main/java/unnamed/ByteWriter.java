/*
 * Stores an int in four bytes of the target array, most significant byte first; for example,
 * 0x01020304 becomes 1, 2, 3, 4.
 */
package unnamed;

public abstract class ByteWriter {
    public static void writeInt(int value, byte[] target, int offset) {
        target[offset] = (byte) (value >> 24);
        target[++offset] = (byte) (value >>> 16);
        target[++offset] = (byte) (value >>> 8);
        target[++offset] = (byte) value;
    }
}
