package unnamed;

/**
 * Checks an RSA signature in the PKCS#1 v1.5 form: the signature, opened with the public key, must
 * be the DER DigestInfo of the hash of the data fed in through update.
 */
public final class SignatureVerifier
{
    private DigestBase digest;
    private String algorithmId;
    private ByteProcessor cipher = new CipherMode(new RsaCipher());

    public SignatureVerifier(DigestBase digest)
    {
        this.digest = digest;
        // object identifiers of SHA-256 and SHA-1, the two digests there are
        algorithmId = "SHA-256".equals(digest.getAlgorithmName()) ? "2.16.840.1.101.3.4.2.1" : "1.3.14.3.2.26";
    }

    public final void init(boolean forSigning, Listener params)
    {
        cipher.setListener(forSigning, params);
        digest.reset();
    }

    public final void update(byte[] in, int offset, int length)
    {
        digest.update(in, offset, length);
    }

    /**
     * False also when the signature cannot be opened at all (too long, bad padding).
     */
    public final boolean verifySignature(byte[] signature)
    {
        byte[] hash = new byte[digest.getDigestLength()];
        digest.writeDigest(hash, 0);
        byte[] sig;
        try
        {
            sig = cipher.process(signature, 0, signature.length);
        }
        catch (Exception e)
        {
            return false;
        }
        ListenerRegistry registry = new ListenerRegistry();
        registry.addListener(new StatusPageBuilder(new ObjectIdentifier(algorithmId), EmptyElement.EMPTY));
        registry.addListener(new ByteArrayMessage(hash));
        byte[] expected = new Sequence(registry).encode();
        if (sig.length != expected.length)
        {
            return false;
        }
        for (int i = 0; i < sig.length; i++)
        {
            if (sig[i] != expected[i])
            {
                return false;
            }
        }
        return true;
    }
}
