/*
 * Wraps a byte array and writes its stored bytes to an Asn1OutputStream as one type-length-value
 * element with tag 4.
 */
package unnamed;

import java.io.IOException;

public final class ByteArrayMessage extends ByteArrayKey {
    public ByteArrayMessage(byte[] data) {
        super(data);
    }

    final void encode(Asn1OutputStream output) throws IOException {
        output.writeTlv(4, this.stringValue);
    }
}
