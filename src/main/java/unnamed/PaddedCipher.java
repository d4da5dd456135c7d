package unnamed;

/**
 * A cipher for data of any length: process buffers what does not fill a block, and doFinal adds
 * the padding (encrypting) or checks and removes it (decrypting).
 */
public interface PaddedCipher
{
        void init(boolean encrypt, Listener params);

        /**
         * The most bytes that process and doFinal together can write for len more input bytes.
         */
        int getOutputSize(int len);

        int process(byte[] in, int inOff, int len, byte[] out, int outOff);

        int doFinal(byte[] out, int outOff) throws InvalidCipherTextException;
}
