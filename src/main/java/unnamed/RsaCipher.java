package unnamed;

/**
 * RSA加密和解密的实现。
 */

public final class RsaCipher implements ByteProcessor {
	private static KeyParameter ONE;
    private RsaEngine engine;
    private RsaKeyParams keyParams;
    private RandomSource randomSource;

    static{
    	ONE = KeyParameter.fromLong(1);
    }
            
    public RsaCipher () {
    	engine = new RsaEngine();
    }
    
    public final void setListener(boolean b, CipherParameters cipherParameters) {
        // Engine is initialised first; a NullCallback parameter clears key and random source.
        engine.init(b, cipherParameters);
        if (cipherParameters instanceof NullCallback) {
            keyParams = null;
            randomSource = null;
            return;
        }
                keyParams = (RsaKeyParams)(cipherParameters);
        
        randomSource = new RandomSource();
    }

    public final int getOffset() {
        return engine.getOffset();
    }

    public final int getLimit() {
        return engine.getLimit();
    }

    public final byte[] process(byte[] input, int offset, int length) {
        // process requires a prior setListener with key parameters.
        if (keyParams == null)
                throw new IllegalStateException("RSA engine not initialised");
        
        KeyParameter message = engine.toInteger(input, offset, length);
        KeyParameter result;
        if ((keyParams instanceof EmptyPanel)) {
        	EmptyPanel baseKeyParam = (EmptyPanel) keyParams;        	
        	// blind is always null here, so the blinding branch never runs and every path calls
        	// doRsa directly.
        	KeyParameter blind=null;
                if (blind != null) {
                    // When used, blinding multiplies by r raised to the exponent and removes it
                    // afterward with r's modular inverse.
                    KeyParameter r = RsaBlinder.randomInRange(
                                    ONE,
                                    baseKeyParam.modulus.subtract(ONE),
                                    randomSource);

                    KeyParameter blindedMessage = r.modPow(blind,
                                    baseKeyParam.modulus);
                    message = blindedMessage.multiply(message).
                                    mod(baseKeyParam.modulus);
                    result = engine.doRsa(message);                        
                    result = result.multiply(r.inverse(baseKeyParam.modulus)).
                                    mod(baseKeyParam.modulus);
                } else
                    result = engine.doRsa(message);
        } else 
        	result = engine.doRsa(message);     

        // Converts the result back to bytes in the engine's output block format.
        return engine.toBytes(result);        
    }
}
