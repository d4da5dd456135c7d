package unnamed;

/**
 * Wraps an RsaCipher2 as a ByteProcessor, converting input, processing one block and converting
 * output in a single call.
 */
public final class RsaBlockCipher implements ByteProcessor
{
    private RsaCipher2 engine;

    public final void setListener(boolean forEncryption, Listener listener)
    {
        // The engine is built lazily on first setListener and reused after that, so
        // re-initialising keeps the same instance.
        if (engine == null)
        {
            engine = new RsaCipher2();
        }
        engine.init(forEncryption, listener);
    }

    public final int getOffset()
    {
        return engine.getInputBlockSize();
    }

    public final int getLimit()
    {
        return engine.getOutputBlockSize();
    }

    public final byte[] process(byte[] src, int offset, int length)
    {
        // process before setListener has no engine, so it fails here instead of with a
        // NullPointerException.
        if (engine == null)
        {
            throw new IllegalStateException("RSA engine not initialised");
        }
        return engine.unpackOutput(engine.processBlock(engine.packInput(src, offset, length)));
    }
}
