/*
 * Keeps a copy of the given bytes in a public array field, usable wherever a Listener is expected.
 */
package unnamed;

public final class ByteBlock implements Listener
{
    public byte[] data;

    public ByteBlock(byte[] value)
    {
        this(value, 0, value.length);
    }

    private ByteBlock(byte[] value, int startIdx, int endIdx)
    {
        data = new byte[endIdx];
        System.arraycopy(value, 0, data, 0, endIdx);
    }
}
