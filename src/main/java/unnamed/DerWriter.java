/*
 * Encodes an object onto the inherited ASN.1 stream by its runtime type: null is written as a null
 * element, a Key encodes itself, and a DataSource encodes the value returned by getData.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DerWriter extends Asn1OutputStream
{

	public DerWriter(OutputStream outputstream)
	{
		super(outputstream);
	}

	public final void writeObject(Object obj) throws IOException
	{
		if(obj == null)
		{
			writeNull();
			return;
		}
		if(obj instanceof Key)
		{
			((Key)obj).encode(this);
			return;
		}
		if(obj instanceof DataSource)
		{
			((DataSource)obj).getData().encode(this);
			return;
		}
		// Every other type is rejected with an IOException.
		throw new IOException("object not ASN1Encodable");
	}
}
