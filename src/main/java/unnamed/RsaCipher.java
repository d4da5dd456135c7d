/*
 * Wraps an RSA engine as a ByteProcessor. setListener initialises the engine and, unless given a
 * NullCallback, keeps the key parameters and a fresh random source. process turns the input bytes
 * into a number, runs one engine block on it and turns the result back into bytes. Block sizes are
 * reported straight from the engine. process needs a prior setListener with real key parameters,
 * or it throws IllegalStateException.
 */
package unnamed;

import java.math.BigInteger;

/**
 * RSA加密和解密的实现。
 */

public final class RsaCipher implements ByteProcessor {
	private static BigInteger ONE;
    private RsaCipher2 engine;
    private RsaKeyParams keyParams;
    private CryptoRandom randomSource;

    static{
    	ONE = BigInteger.valueOf(1);
    }
            
    public RsaCipher () {
    	engine = new RsaCipher2();
    }
    
    /**
     * A NullCallback clears the key, so later process calls throw. Any other parameter must be an
     * RsaKeyParams, or the cast throws ClassCastException after the engine is already initialised.
     */
    public final void setListener(boolean b, Listener cipherParameters) {
        engine.init(b, cipherParameters);
        if (cipherParameters instanceof NullCallback) {
            keyParams = null;
            randomSource = null;
            return;
        }
                keyParams = (RsaKeyParams)(cipherParameters);
        
        randomSource = new CryptoRandom();
    }

    public final int getOffset() {
        return engine.getInputBlockSize();
    }

    public final int getLimit() {
        return engine.getOutputBlockSize();
    }

    /**
     * Handles one block only: length must fit the engine's input block size for packInput.
     */
    public final byte[] process(byte[] input, int offset, int length) {
        if (keyParams == null)
                throw new IllegalStateException("RSA engine not initialised");
        
        BigInteger message = engine.packInput(input, offset, length);
        BigInteger result;
        if ((keyParams instanceof EmptyPanel)) {
        	EmptyPanel baseKeyParam = (EmptyPanel) keyParams;        	
        	// blind is always null here, so the blinding branch never runs and every path calls
        	// processBlock directly.
        	BigInteger blind=null;
                if (blind != null) {
                    BigInteger r = BigRandomUtil.randomInRange(
                                    ONE,
                                    baseKeyParam.modulus.subtract(ONE),
                                    randomSource);

                    BigInteger blindedMessage = r.modPow(blind,
                                    baseKeyParam.modulus);
                    message = blindedMessage.multiply(message).
                                    mod(baseKeyParam.modulus);
                    result = engine.processBlock(message);                        
                    result = result.multiply(r.modInverse(baseKeyParam.modulus)).
                                    mod(baseKeyParam.modulus);
                } else
                    result = engine.processBlock(message);
        } else 
        	result = engine.processBlock(message);     

        return engine.unpackOutput(result);        
    }
}
