/*
 * Holds an ordered list of elements and writes them as an ASN.1 SEQUENCE: each element is encoded
 * into a buffer, and the buffer then becomes the value of a TLV with tag 48 (0x30).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public final class Sequence extends ItemList2
{

    public Sequence()
    {
    }

    public Sequence(ListenerRegistry registry)
    {
        int i = 0;
        // Copies the registry's listeners in their order; each must be a DataSource or the cast
        // throws.
        while(i != registry.listeners.size()) 
        {
            int i1 = i;
            DataSource element = (DataSource)registry.listeners.elementAt(i1);
            items.addElement(element);
            i++;
        }
    }

    final void encode(Asn1OutputStream asn1output)
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        Asn1OutputStream asn1output1 = new Asn1OutputStream(bytearrayoutputstream);
        for(Enumeration enumeration = items.elements(); enumeration.hasMoreElements();)
        {
            Object obj = enumeration.nextElement();
            asn1output1.writeObject(obj);
        }

        asn1output1.close();
        asn1output.writeTlv(48, bytearrayoutputstream.toByteArray());
    }
}
