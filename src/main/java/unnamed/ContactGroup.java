/*
 * Represents a named group that holds child groups as a tree. serialize writes the id, the name
 * and the child count, then each child's own serialized bytes with a length prefix, recursing down
 * the tree. deserialize reads the same layout and rebuilds each child by calling itself on that
 * child's bytes. It returns null on an IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ContactGroup extends StorableItem {

	private final String groupId;
	private final String groupName;
	private Vector children;

    public ContactGroup(String groupId, String groupName) {

		this.groupId = groupId;
		this.groupName = groupName;
		this.children = new Vector();
	}

    public final Vector getChildren() {
		return children;
	}

    public final void addChild(ContactGroup group) {
		children.addElement(group);
	}

    public final String getId() {
		return groupId;
	}

    public final String getName() {
		return groupName;
	}

    public final byte[] serialize() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dos = new DataWriter(baos);
        dos.writeUTF(groupId);
        dos.writeUTF(groupName);
        dos.writeInt(children.size());

		for (int i = 0; i < children.size(); i++) {
			ContactGroup child = (ContactGroup) children.elementAt(i);
			byte[] b = child.serialize();
            // The length prefix lets deserialize cut out exactly one child's bytes, however deep
            // that child's subtree is.
            dos.writeLengthPrefixedBytes(b);
		}

		byte[] bys = baos.toByteArray();
		closeOutput(baos, dos);
		return bys;
	}

    public static ContactGroup deserialize(byte[] bytes) {

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputWrapper dis = new DataInputWrapper(bais);

            ContactGroup cg = new ContactGroup(dis.readUTF(), dis.readUTF());

			int size = dis.readInt();

			for (int i = 0; i < size; i++) {
				byte[] b = dis.readLengthPrefixedBytes();
                // Recursing here rebuilds grandchildren before the child is attached.
                cg.addChild(deserialize(b));
			}
			closeInput(bais, dis);

			return cg;
		} catch (IOException ex) {
		}
		return null;
	}
}
