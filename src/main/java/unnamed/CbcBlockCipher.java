package unnamed;

// CBC - block cipher mode
public final class CbcBlockCipher implements ByteTransform
{
	// block cipher engine
	private ByteTransform cipher = null;
	// encrypting: true if used for encryption
	// blockSize: block size of underlying cipher
	// iv:        initialisation vector (IV)
	// cbcVector: current chaining vector
	// tempBlock: copy of the ciphertext block being decrypted
	private boolean encrypting;
	private int     blockSize;
	private byte[]  iv;
	private byte[]  cbcVector;
	private byte[]  tempBlock;

	public CbcBlockCipher(ByteTransform cipher)
	{
		this.cipher = cipher;
		this.blockSize = cipher.getBlockSize();
		this.iv = new byte[blockSize];
		this.cbcVector= new byte[blockSize];
		this.tempBlock= new byte[blockSize];
	}
	public final void init(boolean encrypting, Listener params)
	{
		this.encrypting = encrypting;
		if (params instanceof ByteChunk)
		{
			ByteChunk dp = (ByteChunk)params;
			byte[] tempIV;
			// The first block is XORed with the IV, so its length must equal the block size. The
			// IV is copied, so later changes to dp.data do not affect it.
			if ((tempIV=dp.data).length != blockSize)
				throw new IllegalArgumentException("initialisation vector must be the same length as block size");
			System.arraycopy(tempIV, 0, iv, 0, tempIV.length);
			// Resets before initialising the inner cipher, so the chain starts again from the new
			// IV.
			reset();
			cipher.init(encrypting, dp.next); // init underlying cipher with the wrapped parameters
		}
		else
		{
			reset();
			cipher.init(encrypting, params); // init underlying cipher with the given parameters
		}
	}
	public final int getBlockSize() { return cipher.getBlockSize(); }
	public final int process(byte[] in, int inOff, byte[] out, int outOff)
	{
		if (this.encrypting)
		{
			if (inOff + blockSize > in.length)
				throw new DataLengthException("input buffer too short");
			// Chaining: plaintext XOR previous ciphertext (the IV for the first block), then
			// encrypted.
			for (int i = 0; i < blockSize; i++)
				cbcVector[i] ^= in[inOff + i];
			int length = cipher.process(cbcVector, 0, out, outOff);
			// Assumes the output is one block long. That ciphertext becomes the chain value for
			// the next block.
			System.arraycopy(out, outOff, cbcVector, 0, cbcVector.length);
			return length;
		}
		else
		{
			if (inOff + blockSize > in.length)
				throw new DataLengthException("input buffer too short");
			// save a copy of in (we need to use its data twice),
			System.arraycopy(in, inOff, tempBlock, 0, blockSize);
			// perform decryption of the in block to out block,
			int length = cipher.process(in, inOff, out, outOff);
			// exclusive-or out block with cbcVector to complete decryption op.
			for (int i = 0; i < blockSize; i++)
				out[outOff + i] ^= cbcVector[i];
			// swap read input block over cbcVector for use as next cbcVector
			byte[] temp = cbcVector;
			cbcVector = tempBlock;
			tempBlock = temp;
			return length;
		}
	}
	public final void reset()
	{
		System.arraycopy(iv, 0, cbcVector, 0, iv.length); // restore the IV
		for (int i=0, temp=tempBlock.length; i<temp; i++)
			tempBlock[i] = 0; // clear the saved block
		cipher.reset(); // reset underlying cipher
	}
}
