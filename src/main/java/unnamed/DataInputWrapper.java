/*
 * Wraps an InputStream and reads big-endian primitives, strings and length-prefixed byte arrays
 * from it. Plain read, skip, mark and close calls go straight to the wrapped stream. The typed
 * readers build on read and readFully and throw EOFException when the stream ends early. readUTF
 * expects a one-byte null flag before a two-byte length and the encoded bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class DataInputWrapper extends InputStream {
    private InputStream in;

    public DataInputWrapper(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        return in.read();
    }

    public final int read(byte[] b) throws IOException {
        return in.read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public final void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * Loops because one read may return fewer bytes than asked; a length of 0 returns at once and
     * a negative one throws IndexOutOfBoundsException.
     */
    public final void readFully(byte[] b, int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }

        int n = 0;
        while (n < len) {
            int count = read(b, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    public final int skipBytes(int n) throws IOException {
        int total = 0;
        int cur = 0;

        // Stops early when skip returns 0 or less, so the returned count can be below n.
        while ((total < n) && ((cur = (int) skip(n - total)) > 0)) {
            total += cur;
        }

        return total;
    }

    public final boolean readBoolean() throws IOException {
        int ch = read();
        if (ch < 0) {
            throw new EOFException();
        }

        return (ch != 0);
    }

    public final byte readByte() throws IOException {
        int ch = read();
        if (ch < 0) {
            throw new EOFException();
        }

        return (byte) (ch);
    }

    public final int readUnsignedByte() throws IOException {
        int ch = read();
        if (ch < 0) {
            throw new EOFException();
        }

        return ch;
    }

    public final short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() throws IOException {
        int ch1 = read();
        int ch2 = read();

        // OR-ing the two values gives a negative result whenever either read returned -1 at end of
        // stream.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        return (ch1 << 8) + ch2;
    }

    public final char readChar() throws IOException {
        return (char) readUnsignedShort();
    }

    public final int readInt() throws IOException {
        int ch1 = read();
        int ch2 = read();
        int ch3 = read();
        int ch4 = read();

        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }

        // Example: bytes 00 00 01 02 give 258.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
    }

    public final long readLong() throws IOException {
        // Java evaluates the left readInt first, so the high half is read first; the low int is
        // masked to 32 bits so its sign does not spread into the high half, and a low int of -1
        // adds 0xFFFFFFFF.
        return ((long) readInt()) << 32 | (readInt()) & 0xFFFFFFFFL;
    }

    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public final String readUTF() throws IOException {
        // 是否为null值
        int ch = read();
        // Only a flag byte of 0 means null; any other value goes on to read the length.
        if (ch == 0) {
            return null;
        }

        // 长度
        final int len = readUnsignedShort();
        // The char array can be as long as the byte count because every char takes at least one
        // byte, so strlen never passes len.
        final char[] str = new char[len];
        final byte[] bytes = new byte[len];
        this.readFully(bytes, 0, len);

        int count = 0;
        int strlen = 0;

        final int blen = bytes.length;

        while (count < blen) {
            int ch0 = bytes[count++] & 0xFF;
            switch (ch0 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx */
                    str[strlen++] = ((char) ch0);
                    break;
                case 12:
                case 13: {
                    /* 110x xxxx 10xx xxxx */
                    count += 1;

                    if (count > blen) {
                        throw new UTFDataFormatException();
                    }

                    ch = bytes[count - 1];

                    if ((ch & 0xC0) != 0x80) {
                        throw new UTFDataFormatException();
                    }

                    // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                    int value = ((ch0 & 0x1F) << 6) | (ch & 0x3F);
                    str[strlen++] = ((char) value);
                    break;
                }
                case 14: {
                    /* 1110 xxxx 10xx xxxx 10xx xxxx */
                    count += 2;

                    if (count > blen) {
                        throw new UTFDataFormatException();
                    }

                    int ch1 = bytes[count - 2];
                    ch = bytes[count - 1];

                    if ((((ch1 & 0xC0) != 0x80) || ((ch & 0xC0) != 0x80)) == true) {
                        throw new UTFDataFormatException();
                    }

                    // Example: E4 B8 AD gives 0x4000 | 0xE00 | 0x2D = 0x4E2D.
                    str[strlen++] = (char) ((ch0 & 0x0F) << 12
                            | (ch1 & 0x3F) << 6 | (ch & 0x3F));

                    break;
                }
                default:
                    /* 10xx xxxx, 1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }

        return new String(str, 0, strlen);
    }

    public final long skip(long n) throws IOException {
        return in.skip(n);
    }

    public final int available() throws IOException {
        return in.available();
    }

    public final void close() throws IOException {
        in.close();
    }

    public final synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public final synchronized void reset() throws IOException {
        in.reset();
    }

    public final boolean markSupported() {
        return in.markSupported();
    }

    /**
     * 读取有长度标记的数据.
     * @return 相应的byte数组对象
     * @throws IOException 
     */
    public final byte[] readLengthPrefixedBytes() throws IOException {
        int length = readInt();
        if (length < 0) {
            throw new IOException();
        }
        // Reads in blocks of at most 4096 bytes, so a length of 10000 needs at least three reads,
        // and a length of 0 returns an empty array without reading.
        int chunk = Math.min(length, 4096);
        ByteArrayOutputStream file = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int count = read(buf, 0, Math.min(remaining, buf.length));
            if (count < 0) {
                throw new EOFException();
            }
            file.write(buf, 0, count);
            remaining -= count;
        }
        return file.toByteArray();
    }
}
