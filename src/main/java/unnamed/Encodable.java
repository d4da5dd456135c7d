package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Equality and hashing go through createContent(), so two objects with equal content compare equal
 * even when they are different instances.
 */
public abstract class Encodable implements DataSource {
	
	/**
	 * Get the DER encoding of the object.
	 * 
	 * @return the object as DER bytes, or null if encoding fails
	 */
	public final byte[] encode() {
		try {
			return encode(this, FORMAT_DER);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Hash code of the content.
	 */
	public int hashCode(){
		return createContent().hashCode();
		
	}
	/**
	 * Compares by content.
	 */
	public boolean equals(Object o){
		if (this == o) {
			return true;
		}

		if (!(o instanceof DataSource)) {
			return false;
		}

		DataSource other = (DataSource) o;

		// Compares against the other source's getData(); this only works if createContent() is
		// consistent with equals on Key.
		return this.createContent().equals(other.getData());
		
	}
	/**
	 * implement DataSource interface
	 */
	public final Key getData() {
		return createContent();
    }
	
	/**
	 * Creates the content object.
	 */
	public  abstract Key createContent();
	
	
	private static final int FORMAT_DER = 0;

	private static byte[] encode(Encodable encodable, int format)
			throws IOException {
		// FORMAT_DER is the only format ever passed, so the DerWriter branch is never reached from
		// encode().
		if (format == FORMAT_DER) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			Asn1OutputStream aOut = new Asn1OutputStream(bOut);

			aOut.writeObject(encodable);

			return bOut.toByteArray();
		} else {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DerWriter dOut = new DerWriter(bOut);

			dOut.writeObject(encodable);

			return bOut.toByteArray();
		}
	}
}
