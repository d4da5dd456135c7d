/*
 * Collects input bytes into a small block buffer and passes each full block to processBlock;
 * subclasses supply the block function, the length encoding and the output. totalBytes counts
 * every byte fed, so finish can append the bit length.
 */
package unnamed;

public abstract class DigestBase
{
	public byte[] buffer;
	public int bufferCount;
	public long totalBytes;

	public DigestBase() {
		buffer = new byte[4];
		bufferCount = 0;
	}

	public abstract String getAlgorithmName();

	public abstract int getDigestLength();

	public void update(byte byte0) {
		buffer[bufferCount++] = byte0;
		if (bufferCount == buffer.length) {
			processBlock(buffer, 0);
			bufferCount = 0;
		}
		totalBytes++;
	}

	public void update(byte[] inBuf, int inOff, int len) {
		for (; bufferCount != 0 && len > 0; len--) {
			update(inBuf[inOff]);
			inOff++;
		}

		// Whole blocks are read straight from the input only while more than one block remains;
		// the last full block fills the buffer and is processed there.
		while (len > buffer.length) {
			processBlock(inBuf, inOff);
			inOff += buffer.length;
			len -= buffer.length;
			totalBytes += buffer.length;
		}

		for (; len > 0; len--) {
			update(inBuf[inOff]);
			inOff++;
		}

	}

	public abstract int writeDigest(byte[] dest, int destOff);

	public void reset() {
		totalBytes = 0L;
		bufferCount = 0;
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
	}
	
	public void finish() {
		// The bit length is captured before padding; a 0x80 byte and then zeros fill up to a block
		// boundary.
		long l = totalBytes << 3;
		update((byte) -128);
		while (bufferCount != 0)
			update((byte) 0);
		writeLength(l);
		processFinalBlock();
	}

	protected abstract void processBlock(byte[] inBuf, int inOff);

	protected abstract void writeLength(long l);

	protected abstract void processFinalBlock();
}
