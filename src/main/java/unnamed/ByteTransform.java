/*
 * Contract for a block transform that init sets up with an encrypt flag and parameters.
 */
package unnamed;

public interface ByteTransform
{
        void init(boolean encrypt, Listener params);

        int getBlockSize();

        int process(byte[] input, int inOffset, byte[] output, int outOffset);

        void reset();
}
