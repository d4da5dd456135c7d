package unnamed;

/**
 * Adds no behaviour of its own beyond the two constructors.
 */
public final class InvalidCipherTextException extends CryptoException {
	public InvalidCipherTextException() {
	}

	public InvalidCipherTextException(String text) {
		super(text);
	}
}
