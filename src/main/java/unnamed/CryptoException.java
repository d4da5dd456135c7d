package unnamed;

/**
 * The checked failure of a crypto operation; InvalidCipherTextException and TextItem add nothing to
 * it.
 */
public class CryptoException extends Exception {
	public CryptoException() {
	}

	public CryptoException(String text) {
		super(text);
	}
}
