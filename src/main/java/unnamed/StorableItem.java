/*
 * Base for items stored as bytes and identified by getId, which drives equality and hashing. Two
 * helpers close a byte stream together with its wrapper.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class StorableItem {
    public abstract String getId();

    public abstract byte[] serialize() throws IOException;

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Equal only when the classes match and both ids are non-null and equal, so an item with a
        // null id is not even equal to itself.
        return ((obj).getClass().equals(this.getClass())) && ((((StorableItem)obj).getId() == null) ? false : (this.getId() != null && this.getId().equals(((StorableItem)obj).getId())));
    }

    public int hashCode() {
        String id = this.getId();
        // Without an id the hash is the truncated current time, so it can change between calls.
        return (id == null) ? ((int)System.currentTimeMillis()) : id.hashCode();
    }

    protected static void closeOutput(ByteArrayOutputStream baos, DataWriter output) throws IOException {
        output.close();
        baos.close();
    }

    protected static void closeInput(ByteArrayInputStream bais, DataInputWrapper input) throws IOException {
        input.close();
        bais.close();
    }
}
