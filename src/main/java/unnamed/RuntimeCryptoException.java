package unnamed;

/**
 * Unchecked exception for crypto errors; callers are not forced to catch it.
 */
public class RuntimeCryptoException extends RuntimeException {
    public RuntimeCryptoException(String message) {
        super(message);
    }

    public RuntimeCryptoException() {
    }
}
