package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what DataInputWrapper reads: strings carry a leading flag byte (0 for null), byte arrays
 * an int length.
 */
public final class DataWriter {
    private final DataOutputStream out;

    public DataWriter(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    public final void writeUTF(String s) throws IOException {
        if (s == null) {
            out.writeByte(0);
        } else {
            out.writeByte(1);
            out.writeUTF(s);
        }
    }

    public final void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public final void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public final void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public final void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public final void writeLengthPrefixedBytes(byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data, 0, data.length);
    }

    public final void close() throws IOException {
        out.close();
    }
}
