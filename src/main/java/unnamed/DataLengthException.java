package unnamed;

/**
 * Adds no state or behaviour; it exists so input and output length failures can be caught apart
 * from other RuntimeCryptoException cases.
 */
public final class DataLengthException extends RuntimeCryptoException {
	public DataLengthException() {
		super();
	}

	public DataLengthException(final String s) {
		super(s);
	}
}
