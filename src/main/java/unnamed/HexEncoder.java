/*
 * Writes bytes as lowercase hex text to an output stream and, at construction, fills a 128-entry
 * table mapping hex digit characters of either case to their values.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class HexEncoder
{
    protected final byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    protected final byte[] decodeTable = new byte[128];


    public int encode(byte[] in, int inOff, int length, OutputStream out)
        throws IOException
    {
        // Each byte yields two characters, high nibble first: 0xA5 writes 'a' then '5', so the
        // count returned is twice length.
        for (int i = inOff; i < (inOff + length); i++)
        {
            int v = in[i] & 0xff;

            out.write(hexDigits[(v >>> 4)]);
            out.write(hexDigits[v & 0xf]);
        }

        return length * 2;
    }

    /**
     * Builds the hexadecimal decoding table.
     *
     */
    protected void initTables()
    {
        for(int i = 0; i < hexDigits.length; i++)
        {
            decodeTable[hexDigits[i]] = (byte)i;
        }
        // Uppercase copies lowercase, so 'F' and 'f' both map to 15.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    /**
     * Creates an encoder with its decoding table initialized.
     */
    public HexEncoder()
    {
        initTables();
    }
}
