package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class AmsData extends StorableItem {
    public String keyName;
    public String keyValue;
    public String keyType;
    public XmlNode applications;

    public final String getId() {
        return "ams_data";
    }

    // Lazily parses keyName and caches its "applications" child.
    public final XmlNode getApplications() {
        // Parsed only once; later changes to keyName do not refresh the cached node.
        if (applications == null && keyName != null) {
            XmlNode doc = MiscUtil.parseDocument(keyName);
            applications = doc.getChild("applications", false);
        }
        return applications;
    }

    // Serialises the three fields to a byte array via a ByteArrayOutputStream.
    public final byte[] serialize() throws IOException {
        byte[] result;
        // A null keyName serialises to null rather than to an empty array.
        if (keyName == null) {
            result = null;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataWriter dos = new DataWriter(baos);
            // Write order must match the read order in deserialize: keyName, keyValue, keyType.
            dos.writeUTF(keyName);
            dos.writeUTF(keyValue);
            dos.writeUTF(keyType);
            result = baos.toByteArray();
            closeOutput(baos, dos);
        }
        return result;
    }

    // Restores an AmsData from a byte array produced by its matching serialize () call.
    public static AmsData deserialize(byte[] data) {
        AmsData instance = null;
        try {
            ByteArrayInputStream istream = new ByteArrayInputStream(data);
            DataInputWrapper dis = new DataInputWrapper(istream);
            instance = new AmsData();
            instance.keyName = dis.readUTF();
            instance.keyValue = dis.readUTF();
            instance.keyType = dis.readUTF();
            closeInput(istream, dis);
        } catch (IOException ioe) {
            instance = null;
        }
        return instance;
    }
}
