/*
 * Stored entry of four strings (id, name, token, url) that serialize to bytes and are rebuilt from
 * them by fromBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class SettingEntry
extends StorableItem {
    private String id;
    public String name;
    public String token;
    public String url;

    public SettingEntry(String id) {
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getName() {
        return this.name;
    }

    public final String getToken() {
        return this.token;
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataWriter dataOutputStream = new DataWriter(byteArrayOutputStream);
        // The field order here is the record format; fromBytes must read the fields in the same
        // order.
        dataOutputStream.writeUTF(this.id);
        dataOutputStream.writeUTF(this.name);
        dataOutputStream.writeUTF(this.token);
        dataOutputStream.writeUTF(this.url);
        // The bytes are taken out before the streams are closed.
        byte[] bytes = byteArrayOutputStream.toByteArray();
        closeOutput(byteArrayOutputStream, dataOutputStream);
        return bytes;
    }

    public static SettingEntry fromBytes(byte[] bytes) {
        try {
            DataInputWrapper dataInputStream = new DataInputWrapper(new ByteArrayInputStream(bytes));
            // The first string read becomes the id passed to the constructor, matching the first
            // write in serialize.
            SettingEntry entry = new SettingEntry(dataInputStream.readUTF());
            entry.name = dataInputStream.readUTF();
            entry.token = dataInputStream.readUTF();
            entry.url = dataInputStream.readUTF();
            return entry;
        }
        catch (IOException e) {
            return null;
        }
    }
}
