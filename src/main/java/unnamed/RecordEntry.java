/*
 * Persistable record of five strings. serialize writes name, id, suffix and the two flags with
 * writeUTF in that order, and fromBytes reads them back in the same order, so both must change
 * together. fromBytes returns null on any IOException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class RecordEntry extends StorableItem {

	public String name;

	public String id;

	private String suffix;

	public String flagA;

	public String flagB;

	public RecordEntry(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public final String getId() {
		return this.id;
	}

	public final byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataWriter dataOutput;
		(dataOutput = new DataWriter(baos)).writeUTF(this.name);
		dataOutput.writeUTF(this.id);
		dataOutput.writeUTF(this.suffix);
		dataOutput.writeUTF(this.flagA);
		dataOutput.writeUTF(this.flagB);
		byte[] data = baos.toByteArray();
		closeOutput(baos, dataOutput);
		return data;
	}

	public static RecordEntry fromBytes(byte[] data) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputWrapper dataInput = new DataInputWrapper(bais);
			RecordEntry entry = new RecordEntry(dataInput.readUTF(), dataInput.readUTF());
			// Goes through setSuffix, so a stored "0" comes back as an empty suffix.
			entry.setSuffix(dataInput.readUTF());
			String flagA = dataInput.readUTF();
			entry.flagA = flagA;
			String flagB = dataInput.readUTF();
			entry.flagB = flagB;
			closeInput(bais, dataInput);
			return entry;
		} catch (IOException e) {
			return null;
		}
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final String getKey() {
		return this.id;
	}

	public final void setSuffix(String suffix) {
		// "0" is normalised to an empty suffix; any other value, null included, is kept.
		this.suffix = "0".equals(suffix) ? "" : suffix;
	}

	public final String getSuffix() {
		return this.suffix;
	}

	public final boolean isFlagA() {
		// Only the exact string "1" counts as set; null or any other value gives false.
		return "1".equals(this.flagA);
	}

	public final boolean isFlagB() {
		return "1".equals(this.flagB);
	}
}
