package unnamed;

/**
 * PKCS#1 v1.5 block padding over a raw RSA ByteProcessor. Encrypting with a public key builds
 * 02, random non-zero bytes, 00, data (with a private key 01, FF bytes, 00, data); decrypting checks
 * that form and returns the data after the 00 separator.
 */
public final class CipherMode implements ByteProcessor
{
    /**
     * Block type byte, the 00 separator and at least eight padding bytes.
     */
    private static final int HEADER_LENGTH = 10;

    private ByteProcessor engine;
    private CryptoRandom random;
    private boolean forEncryption;
    private boolean forPrivateKey;

    public CipherMode(ByteProcessor engine)
    {
        this.engine = engine;
    }

    public final void setListener(boolean forEncryption, Listener params)
    {
        engine.setListener(forEncryption, params);
        this.forEncryption = forEncryption;
        this.forPrivateKey = ((BooleanValue)params).value;
        this.random = new CryptoRandom();
    }

    public final int getOffset()
    {
        int size = engine.getOffset();
        return forEncryption ? size - HEADER_LENGTH : size;
    }

    public final int getLimit()
    {
        int size = engine.getLimit();
        return forEncryption ? size : size - HEADER_LENGTH;
    }

    public final byte[] process(byte[] in, int offset, int length) throws InvalidCipherTextException
    {
        return forEncryption ? encodeBlock(in, offset, length) : decodeBlock(in, offset, length);
    }

    private byte[] encodeBlock(byte[] in, int offset, int length) throws InvalidCipherTextException
    {
        if (length > getOffset())
        {
            throw new IllegalArgumentException("input data too large");
        }
        byte[] block = new byte[engine.getOffset()];
        int separator = block.length - length - 1;
        if (forPrivateKey)
        {
            block[0] = 1;
            for (int i = 1; i != separator; i++)
            {
                block[i] = (byte)0xff;
            }
        }
        else
        {
            random.fillBytes(block);
            block[0] = 2;
            // the padding bytes must not be zero, or the separator could not be found again
            for (int i = 1; i != separator; i++)
            {
                while (block[i] == 0)
                {
                    block[i] = (byte)random.nextInt();
                }
            }
        }
        block[separator] = 0;
        System.arraycopy(in, offset, block, separator + 1, length);
        return engine.process(block, 0, block.length);
    }

    private byte[] decodeBlock(byte[] in, int offset, int length) throws InvalidCipherTextException
    {
        byte[] block = engine.process(in, offset, length);
        if (block.length != engine.getLimit())
        {
            throw new InvalidCipherTextException("block truncated");
        }
        byte type = block[0];
        if (type != 1 && type != 2)
        {
            throw new InvalidCipherTextException("unknown block type");
        }
        int start;
        for (start = 1; start != block.length; start++)
        {
            byte b = block[start];
            if (b == 0)
            {
                break;
            }
            if (type == 1 && b != (byte)0xff)
            {
                throw new InvalidCipherTextException("block padding incorrect");
            }
        }
        start++;
        if (start > block.length || start < HEADER_LENGTH)
        {
            throw new InvalidCipherTextException("no data in block");
        }
        byte[] result = new byte[block.length - start];
        System.arraycopy(block, start, result, 0, result.length);
        return result;
    }
}
