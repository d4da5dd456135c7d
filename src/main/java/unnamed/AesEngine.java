package unnamed;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The AES block cipher (16-byte blocks, 16/24/32-byte keys) as a ByteTransform; the work is done
 * by Bouncy Castle's AESEngine. init takes a ByteBlock holding the key.
 */
public final class AesEngine implements ByteTransform
{
        private BlockCipher engine = AESEngine.newInstance();

        public final void init(boolean encrypt, Listener params)
        {
                engine.init(encrypt, new KeyParameter(((ByteBlock)params).data));
        }

        public final int getBlockSize()
        {
                return engine.getBlockSize();
        }

        public final int process(byte[] input, int inOffset, byte[] output, int outOffset)
        {
                return engine.processBlock(input, inOffset, output, outOffset);
        }

        public final void reset()
        {
                engine.reset();
        }
}
