/*
 * Declares four byte-array operations for an implementation to supply: encrypt, sign, verify
 * against an expected value, and a digest returned as a string.
 */
package unnamed;

public interface Crypto
{

    public abstract byte[] encrypt(byte data[]);

    public abstract byte[] sign(byte data[], byte r[], byte key[]);

    public abstract boolean verify(byte data[], byte responsePassword[], byte userId[], byte expected[]);

    public abstract String digestString(byte responsePassword[], byte userId[]);
}
