/*
 * Holds a key and a string value, with the key serving as the id. serialize writes the key and
 * then the value as UTF strings, and fromBytes reads them back in the same order.
 */
package unnamed;

import java.io.IOException;

public final class KeyValue extends StorableItem
{
    private String key;
    public String value;

    public KeyValue(String k, String v)
    {
        key = k;
        value = v;
    }

    public final byte[] serialize()
        throws IOException
    {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        DataWriter dos = new DataWriter(bos);
        dos.writeUTF(key);
        dos.writeUTF(value);
        byte result[] = bos.toByteArray();
        StorableItem.closeOutput(bos, dos);
        return result;
    }

    public final String getId()
    {
        return key;
    }

    public final String getValue()
    {
        return value;
    }

    public static KeyValue fromBytes(byte data[])
    {
        KeyValue result = null;
        try
        {
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(data);
            DataInputWrapper dis = new DataInputWrapper(bis);
            // Java evaluates arguments left to right, so the first string read becomes the key; an
            // IOException leaves the result null.
            result = new KeyValue(dis.readUTF(), dis.readUTF());
            StorableItem.closeInput(bis, dis);
        }
        catch (IOException _ex) { }
        return result;
    }

    public final void setValue(String s)
    {
        value = s;
    }
}
