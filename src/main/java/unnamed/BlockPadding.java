/*
 * Pads a byte array in place from an offset with bytes equal to the pad length, and undoes it by
 * reading the last byte as the count and checking that many trailing bytes.
 */
package unnamed;

public class BlockPadding {

  public int pad(byte[] bytes, int offset) {
    // For a 16-byte array and offset 13, bytes 13 to 15 each become 3 and 3 is returned.
    byte value = (byte)(bytes.length - offset);

    for(int index = offset; index < bytes.length; ++index) {
      bytes[index] = value;
    }

    return value;
  }

  public int unpad(byte[] bytes) throws InvalidCipherTextException {
    int count = bytes[bytes.length - 1] & 255;

    int i;
    if(count <= bytes.length && count != 0) {
      for(i = 1; i <= count; ++i) {
        if(bytes[bytes.length - i] != count) {
       throw new InvalidCipherTextException("pad block corrupted");
        }
    }

      i = count;
  return i;
     } else {
         throw new InvalidCipherTextException("pad block corrupted");
   }
  }
 }
