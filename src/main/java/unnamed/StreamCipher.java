/*
 * Produces a keystream by repeatedly hashing a counter, the previous output block and a key block
 * through a DigestBase. writeLong folds seed values into the key block, writeBytes fills arrays
 * from successive digest blocks, and the key block is rehashed with its own counter every tenth
 * counter step. The public methods are synchronized because every call shares the digest and both
 * buffers.
 */
package unnamed;

public final class StreamCipher
    implements ByteSink
{
    private DigestBase   output;
    private long         sendCounter;
    private long         rekeyCount;
    /**
     * Rekeying happens when sendCounter, after its post-increment, is a multiple of this; starting
     * from 1, the ninth advance is the first to rekey.
     */
    private static long  rekeyInterval = 10;

    private byte[]       keyBlock;
    private byte[]       currentKeystream;

    /**
     * @param output  the digest that produces the keystream.
     */
    public StreamCipher(
        DigestBase   output)
    {
        this.output = output;
        this.keyBlock = new byte[output.getDigestLength()];
        this.rekeyCount = 1;
        
        currentKeystream = new byte[output.getDigestLength()];
        sendCounter = 1;
    }

    /**
     * Mix a long value into the key block.
     * 
     * @param input  the long value to mix in.
     */
    public synchronized void writeLong(
        long    input)
    {
        writeLong2(input);
        writeBytes2(keyBlock);
        writeBlock(keyBlock);
    }

    /**
     * Fill the passed in array with keystream bytes.
     * 
     * @param input  the array to fill.
     */
    public synchronized void writeBytes(
        byte[]  input)
    {
        int inOff   = 0;
        int length  = input.length;
        
        // One block is generated first even for an empty array. With a 20-byte digest and 50 bytes
        // requested, three blocks fill bytes 0–19, 20–39 and 40–49.
        advanceKeystream();
        
        int blockEnd = inOff + length;
        for (int i = inOff; i != blockEnd; i++)
        {
            if (inOff == currentKeystream.length)
            {
                advanceKeystream();
                
                inOff = 0;
            }
            
            input[i] = (byte)(currentKeystream[inOff++]);
        }
    }
    
    private void advanceKeystream()
    {
        // Advance session key.
        writeLong2(sendCounter++);
        writeBytes2(currentKeystream);
        writeBytes2(keyBlock);

        writeBlock(currentKeystream);
        
        if (sendCounter % rekeyInterval == 0)
        {
            // Rekey.
            writeBytes2(keyBlock);
            writeLong2(rekeyCount++);
            writeBlock(keyBlock);
        }
    }
    
    private void writeLong2(
        long    input)
    {
        // Feeds the eight bytes least significant first.
        for (int i = 0; i != 8; i++)
        {
            output.update((byte)input);
            input >>>= 8;
        }
    }

    private void writeBytes2(
        byte[]  input)
    {
        output.update(input, 0, input.length);
    }

    private void writeBlock(
        byte[]  input)
    {
        output.writeDigest(input, 0);
    }
}
