/*
 * Writes ASN.1 values to a wrapped stream as tag, definite length and value. writeObject turns
 * null into NULL and lets Key and DataSource objects encode themselves back onto this same stream.
 * Byte-array writes go straight to the wrapped stream field out.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class Asn1OutputStream extends EncodingOutputStream {

    public Asn1OutputStream(final OutputStream stream) {
        super(stream);
    }

    final void writeTlv(final int tag, final byte[] value) throws IOException {
        this.write(tag);
        final int length = value.length;
        // Lengths up to 127 fit in one byte. Longer ones start with a byte whose high bit is set
        // and whose low bits count the big-endian length bytes that follow. For 300 the loop finds
        // two bytes, so 0x82, 0x01 and 0x2C are written.
        if (length > 127) {
            int len_of_len = 1;
            int value2 = length;
            while ((value2 >>>= 8) != 0) {
                len_of_len++;
            }
            this.write((byte) (len_of_len | 0x80));
            for (int i = (len_of_len - 1) * 8; i >= 0; i -= 8) {
                this.write((byte) (length >> i));
            }
        }
        else {
            this.write((byte) length);
        }
        this.write(value);
    }

    protected final void writeNull() throws IOException {
        // Tag 5 followed by a zero length is the ASN.1 NULL encoding.
        this.write(5);
        this.write(0);
    }

    @Override
    public void write(final byte[] array) throws IOException {
        this.out.write(array, 0, array.length);
    }

    public void write(final byte[] array, final int index, final int len) throws IOException {
        this.out.write(array, index, len);
    }

    public void writeObject(final Object obj) throws IOException {
        if (obj == null) {
            this.writeNull();
        }
        else if (obj instanceof Key) {
            ((Key)obj).encode(this);
        }
        else {
            if (obj instanceof DataSource) {
                ((DataSource)obj).getData().encode(this);
                return;
            }
            // Any object that is neither null, Key nor DataSource is rejected here.
            throw new IOException("object not DEREncodable");
        }
    }
}
