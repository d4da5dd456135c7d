/*
 * Holds an object identifier as its dotted string and writes it as an ASN.1 OBJECT IDENTIFIER with
 * tag 6. The constructor validates the text, and encode writes each arc in base 128. Equality and
 * hashing use only the string.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public class ObjectIdentifier extends EqualityBase {

    public ObjectIdentifier(String s) {
	boolean flag = false;
	if(s.length() >= 3 && s.charAt(1) == '.') {
	    char c;
	    if((c = s.charAt(0)) < '0' || c > '2')
		flag = false;
	    else {
		// every arc after the first must be a non-empty run of digits
		flag = false;
		// The scan runs right to left and flag is true only after a digit, so a trailing dot, two
		// dots in a row or any other character leaves flag false and rejects the string.
		for(int i = s.length() - 1; i >= 2; i--) {
		    char c1 = s.charAt(i);
		    if('0' <= c1 && c1 <= '9') {
			flag = true;
		    } else {
			if(c1 != '.') {
			    flag = false;
			    break;
			}
			if(!flag)
			    break;
			flag = false;
		    }
		}

	    }
	}
	if(!flag)
	    throw new IllegalArgumentException((new StringBuffer()).append("string ").append(s).append(" not an OID").toString());
	oid = s;
    }

    private static void writeBase128(OutputStream out, long l)
	throws IOException {
	// Nine 7-bit groups are enough for any non-negative long. Groups are filled from the end, and
	// every byte except the last gets the 0x80 continuation bit; for example, 300 becomes 0x82
	// 0x2C.
	byte abyte0[] = new byte[9];
	int i = 8;
	abyte0[i] = (byte)((int)l & 0x7f);
	while(l >= 128L) {
	    l >>= 7;
	    i--;
	    abyte0[i] = (byte)((int)l & 0x7f | 0x80);
	}
	out.write(abyte0, i, 9 - i);
    }

    private static void writeBigBase128(OutputStream out, BigInteger keyparameter)
	throws IOException {
	int i;
	if((i = (keyparameter.bitLength() + 6) / 7) == 0) {
	    out.write(0);
	    return;
	}
	BigInteger biginteger = keyparameter;
	byte abyte0[] = new byte[i];
	for(int j = i - 1; j >= 0; j--) {
	    abyte0[j] = (byte)(biginteger.intValue() & 0x7f | 0x80);
	    biginteger = biginteger.shiftRight(7);
	}

	// Clearing the high bit of the final byte marks the end of the arc.
	abyte0[i - 1] = (byte)(abyte0[i - 1] & 0x7f);
	out.write(abyte0);
    }

    final void encode(Asn1OutputStream asn1output)
	throws IOException {
	DotSegmentReader reader = new DotSegmentReader(oid);
	ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
	Asn1OutputStream asn1output1 = new Asn1OutputStream(bytearrayoutputstream);
	// the first two arcs are packed into one value
	writeBase128(bytearrayoutputstream, Integer.parseInt(reader.nextSegment()) * 40 + Integer.parseInt(reader.nextSegment()));
	// For "1.2.840" the first value written is 1 * 40 + 2 = 42; the loop then writes 840 and any
	// later arcs in order.
	for(DotSegmentReader current = reader; current.position != -1;) {
	    String s = reader.nextSegment();
	    // arcs this long may not fit into a long
	    if(s.length() < 18)
		writeBase128(bytearrayoutputstream, Long.parseLong(s));
	    else
		writeBigBase128(bytearrayoutputstream, new BigInteger(s));
	}

	asn1output1.close();
	asn1output.writeTlv(6, bytearrayoutputstream.toByteArray());
    }

    public int hashCode() {
	return oid.hashCode();
    }

    final boolean matchesKey(Key obj) {
	if(!(obj instanceof ObjectIdentifier))
	    return false;
	else
	    return oid.equals(((ObjectIdentifier)obj).oid);
    }

    public String toString() {
	return oid;
    }

    private String oid;
}
