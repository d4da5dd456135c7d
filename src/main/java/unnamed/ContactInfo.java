/*
 * Holds a user id, a nickname and photo bytes, and converts them to and from a byte array. The
 * layout is the id and the nickname as UTF strings, then the photo as a length-prefixed byte
 * block. deserialize reads them in that order, sets the private fields directly and returns null
 * on an IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ContactInfo extends StorableItem {

	private String userId;
	private String nickname;
	private byte[] photo;

    public final String getId() {
		return userId;
	}

    public final void setId(String s) {
        userId = s;
	}

    public final void setNickname(String s) {
        nickname = s;
	}

    public final void setPhoto(byte[] bytes) {
        photo = bytes;
	}

    public final byte[] serialize() throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dos = new DataWriter(baos);
        dos.writeUTF(userId);
        dos.writeUTF(nickname);
        // The photo goes last and is length-prefixed, so deserialize can read it back without
        // knowing its size in advance.
        dos.writeLengthPrefixedBytes(photo);

		byte[] bys = baos.toByteArray();
		closeOutput(baos, dos);
		return bys;
	}

    public static ContactInfo deserialize(byte[] bytes) {

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputWrapper dis = new DataInputWrapper(bais);

            ContactInfo info = new ContactInfo();
            info.userId = dis.readUTF();
            info.nickname = dis.readUTF();
            info.photo = dis.readLengthPrefixedBytes();

			closeInput(bais, dis);

			return info;
		} catch (IOException ex) {
		}
		return null;
	}
}
