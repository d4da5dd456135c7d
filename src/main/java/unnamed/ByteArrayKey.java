/*
 * Wraps a byte array as a key whose hash and equality depend on the bytes' contents rather than
 * the array's identity. The hash and matchesKey both read the stored array. toString shows the key
 * as "#" followed by the hex encoding of those bytes.
 */
package unnamed;

public abstract class ByteArrayKey extends EqualityBase implements DataSource {
    byte[] stringValue;

    public ByteArrayKey(byte[] value) {
        super();
        // A null array is rejected here, so a key built through this constructor always holds an
        // array.
        if (value == null) {
            throw new NullPointerException("string cannot be null");
        } else {
            this.stringValue = value;
        }
    }

    public int hashCode() {
        int hash = 0;
        byte[] bytes = this.stringValue;
        if (bytes == null) {
            hash = 0;
        } else {
            // The hash starts at length + 1 and folds the bytes from last to first, multiplying by
            // 257 and then XOR-ing in the signed byte. For example, {1} gives 2, then 1 ^ 514 =
            // 515.
            int index = bytes.length;
            hash = index + 1;
            while (true) {
                --index;
                if (index < 0) {
                    break;
                }
                hash = bytes[index] ^ hash * 257;
            }
        }

        return hash;
    }

    /**
     * This is true for the same array or for equal length and equal bytes. A key that is not a
     * ByteArrayKey, including null, gives false.
     */
    final boolean matchesKey(Key key) {
        boolean result = true;
        boolean matches = true;
        boolean isByteArrayKey = key instanceof ByteArrayKey;
        if (!isByteArrayKey) {
            matches = false;
        } else {
            byte[] other = ((ByteArrayKey) key).stringValue;
            if (this.stringValue == other) {
                matches = true;
            } else if (this.stringValue == null || other == null) {
                matches = false;
            } else {
                if (this.stringValue.length != other.length) {
                    matches = false;
                } else {
                    int index = 0;
                    // The scan stops at the first differing byte, so the index reaches the length
                    // only when every byte matched.
                    while (true) {
                        if (index == this.stringValue.length) {
                            break;
                        } else {
                            if (this.stringValue[index] != other[index]) {
                                break;
                            } else {
                                ++index;
                            }
                        }
                    }

                    if (index != this.stringValue.length) {
                        matches = false;
                    }
                }
            }
        }

        if (isByteArrayKey && matches) {
            return result;
        } else {
            result = false;
            return result;
        }
    }

    public String toString() {
        return new StringBuffer("#").append(new String(HexCodec.encode(this.stringValue))).toString();
    }


}
