/*
 * Holds a group's id and name and converts them to and from bytes. serialize writes the two
 * strings through a DataWriter in id-then-name order, and fromBytes reads them back in that same
 * order, so the two methods must stay in step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class GroupInfo extends StorableItem {
    private String id;
    private String name;

    public GroupInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataWriter writer = new DataWriter(stream);
        writer.writeUTF(this.id);
        writer.writeUTF(this.name);
        byte[] data = stream.toByteArray();
        closeOutput(stream, writer);
        return data;
    }

    /**
     * Returns null instead of throwing when reading raises an IOException, so callers must check
     * the result.
     */
    public static GroupInfo fromBytes(byte[] buf) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(buf);
            DataInputWrapper in = new DataInputWrapper(stream);
            // Java evaluates arguments left to right, so the first readUTF fills the id and the
            // second fills the name, matching the write order.
            GroupInfo info = new GroupInfo(in.readUTF(), in.readUTF());
            closeInput(stream, in);
            return info;
        } catch (IOException ignored) {
        }
        return null;
    }
}
