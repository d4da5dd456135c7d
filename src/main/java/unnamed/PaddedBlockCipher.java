package unnamed;

/**
 * Runs a block cipher over whole blocks with the padding of BlockPadding. The last block is held
 * back until doFinal, so that when decrypting its padding can be checked and removed.
 */
public final class PaddedBlockCipher implements PaddedCipher
{
	private ByteTransform cipher;
	private BlockPadding padding = new BlockPadding();
	private byte[] buf;
	private int bufOff;
	private boolean encrypting;

	public PaddedBlockCipher(ByteTransform cipher)
	{
		this.cipher = cipher;
		this.buf = new byte[cipher.getBlockSize()];
	}

	public final void init(boolean encrypting, Listener params)
	{
		this.encrypting = encrypting;
		reset();
		cipher.init(encrypting, params);
	}

	public final int getOutputSize(int len)
	{
		int total = len + bufOff;
		int leftOver = total % buf.length;
		if (leftOver == 0)
		{
			// a whole number of blocks still gets one more block of padding when encrypting
			return encrypting ? total + buf.length : total;
		}
		return total - leftOver + buf.length;
	}

	public final int process(byte[] in, int inOff, int len, byte[] out, int outOff)
	{
		int resultLen = 0;
		int gapLen = buf.length - bufOff;
		// Only blocks followed by more input are processed here; a full last block stays in buf.
		if (len > gapLen)
		{
			System.arraycopy(in, inOff, buf, bufOff, gapLen);
			resultLen += cipher.process(buf, 0, out, outOff);
			bufOff = 0;
			len -= gapLen;
			inOff += gapLen;
			while (len > buf.length)
			{
				resultLen += cipher.process(in, inOff, out, outOff + resultLen);
				len -= buf.length;
				inOff += buf.length;
			}
		}
		System.arraycopy(in, inOff, buf, bufOff, len);
		bufOff += len;
		return resultLen;
	}

	public final int doFinal(byte[] out, int outOff) throws InvalidCipherTextException
	{
		int resultLen = 0;
		try
		{
			if (encrypting)
			{
				if (bufOff == buf.length)
				{
					resultLen = cipher.process(buf, 0, out, outOff);
					bufOff = 0;
				}
				padding.pad(buf, bufOff);
				resultLen += cipher.process(buf, 0, out, outOff + resultLen);
			}
			else
			{
				if (bufOff != buf.length)
					throw new DataLengthException("last block incomplete in decryption");
				resultLen = cipher.process(buf, 0, buf, 0);
				resultLen -= padding.unpad(buf);
				System.arraycopy(buf, 0, out, outOff, resultLen);
			}
		}
		finally
		{
			reset();
		}
		return resultLen;
	}

	private void reset()
	{
		for (int i = 0; i < buf.length; i++)
			buf[i] = 0;
		bufOff = 0;
		cipher.reset();
	}
}
