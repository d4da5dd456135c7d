/*
 * Hex-encodes a byte array through one static HexEncoder shared by all calls, collecting output in
 * a new ByteArrayOutputStream and rethrowing any IOException as a RuntimeException that names it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HexCodec {

    private static final HexEncoder encoder = new HexEncoder();

    public static byte[] encode(byte[] data) {
        return encodeRange(data, 0, data.length);
    }

    private static byte[] encodeRange(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            encoder.encode(data, 0, length, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(new StringBuffer("exception encoding Hex string: ").append(e).toString());
        }
    }

}
