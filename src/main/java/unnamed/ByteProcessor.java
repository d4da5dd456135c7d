package unnamed;

/**
 * Processes byte ranges in one direction chosen by setListener.
 */
public interface ByteProcessor {
    public void setListener(boolean isEncrypt, Listener params);
    public int getOffset();
    public int getLimit();

    /**
     * May throw InvalidCipherTextException when the input cannot be processed.
     */
    public byte[] process(byte[] in, int offset, int length) throws InvalidCipherTextException;
}
