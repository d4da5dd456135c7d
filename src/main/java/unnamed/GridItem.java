package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A stored picture (cache type 7): the id (request uri or slot name) and the image bytes.
 */
public final class GridItem extends StorableItem {

	private String id;
	private byte[] data;

	public GridItem(String id) {
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final byte[] getData() {
		return data;
	}

	/**
	 * Field order must match fromBytes: the id, then the length-prefixed picture bytes.
	 */
	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dos = new DataWriter(baos);
		dos.writeUTF(id);
		dos.writeLengthPrefixedBytes(data);
		byte[] bys = baos.toByteArray();
		closeOutput(baos, dos);
		return bys;
	}

	/**
	 * Returns null when the bytes are short or malformed.
	 */
	public static GridItem fromBytes(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputWrapper dis = new DataInputWrapper(bais);
			GridItem item = new GridItem(dis.readUTF());
			item.data = dis.readLengthPrefixedBytes();
			closeInput(bais, dis);
			return item;
		} catch (IOException ex) {
		}
		return null;
	}
}
