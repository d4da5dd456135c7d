package unnamed;

/**
 * Processes byte ranges in one direction chosen by setListener.
 */
public interface ByteProcessor {
    public void setListener(boolean isEncrypt, CipherParameters params);
    public int getOffset();
    public int getLimit();

    /**
     * May throw CodecException when the input cannot be processed.
     */
    public byte[] process(byte[] in, int offset, int length) throws CodecException;
}
