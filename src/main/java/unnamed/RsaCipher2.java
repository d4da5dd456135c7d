package unnamed;

import java.math.BigInteger;

final class RsaCipher2 {
    private RsaKeyParams key;
    private boolean forEncryption;

    // Initializes the cipher with the given mode and key parameters.
    public final void init(boolean encrypt, Listener parameters) {
        // After a NullCallback the key is null; the block-size and packing methods read key, so
        // they need a later init with RsaKeyParams.
        if (parameters instanceof NullCallback) {
            NullCallback nullCallback = (NullCallback) parameters;
            key = null;
        } else {
            key = (RsaKeyParams) parameters;
        }
        forEncryption = encrypt;
    }

    // Returns the maximum number of bytes this cipher can process in a single block.
    public final int getInputBlockSize() {
        RsaKeyParams localKey = key;
        int bits = localKey.modulus.bitLength();
        if (forEncryption) {
            // Encryption input is one byte shorter than the modulus length: a 1024-bit modulus
            // gives 127 bytes in and 128 out, and decryption swaps the two.
            return (bits + 7) / 8 - 1;
        }
        return (bits + 7) / 8;
    }

    // Returns the number of bytes produced per input block.
    public final int getOutputBlockSize() {
        RsaKeyParams localKey = key;
        int bits = localKey.modulus.bitLength();
        if (forEncryption) {
            return (bits + 7) / 8;
        }
        return (bits + 7) / 8 - 1;
    }

    // Converts the input block into a BigInteger, rejecting input too large for the modulus.
    public final BigInteger packInput(byte[] data, int offset, int length) {
        // One byte beyond the input block size is allowed only when encrypting; the numeric
        // comparison below then rejects any value not below the modulus.
        if (length > getInputBlockSize() + 1) {
            throw new DataLengthException("input too large for RSA cipher.");
        }
        if (length == getInputBlockSize() + 1 && !forEncryption) {
            throw new DataLengthException("input too large for RSA cipher.");
        }
        byte[] buffer;
        // The caller's array is used directly only when the range covers it exactly; otherwise the
        // range is copied.
        if (offset == 0 && length == data.length) {
            buffer = data;
        } else {
            byte[] temp = new byte[length];
            System.arraycopy(data, offset, temp, 0, temp.length);
            buffer = temp;
        }
        BigInteger keyParam = new BigInteger(1, buffer);
        RsaKeyParams localKey = this.key;
        if (keyParam.compareTo(localKey.modulus) >= 0) {
            throw new DataLengthException("input too large for RSA cipher.");
        }
        return keyParam;
    }

    // Strips a leading zero byte from the RSA output or pads it to the output block size.
    public final byte[] unpackOutput(BigInteger param) {
        byte[] decoded = param.toByteArray();
        byte[] result;
        if (forEncryption) {
            // Encryption output is normalised to the output block size: a 129-byte result with a
            // leading zero becomes 128 bytes, a 126-byte result is left-padded with zeros to 128.
            if (decoded[0] == 0 && decoded.length > getOutputBlockSize()) {
                byte[] shifted = new byte[decoded.length - 1];
                System.arraycopy(decoded, 1, shifted, 0, shifted.length);
                result = shifted;
            } else if (decoded.length < getOutputBlockSize()) {
                byte[] padded = new byte[getOutputBlockSize()];
                System.arraycopy(decoded, 0, padded, padded.length - decoded.length, decoded.length);
                result = padded;
            } else {
                result = decoded;
            }
        } else if (decoded[0] == 0) {
            result = new byte[decoded.length - 1];
            System.arraycopy(decoded, 1, result, 0, result.length);
        } else {
            result = decoded;
        }
        return result;
    }

    // Performs a single RSA block transformation using either CRT or plain modular exponentiation.
    public final BigInteger processBlock(BigInteger input) {
        RsaKeyParams privParams;
        if (key instanceof EmptyPanel) {
            privParams = null;
            EmptyPanel privKey = (EmptyPanel) key;
            BigInteger p = null;
            privKey = privKey;
            BigInteger q = null;
            privKey = privKey;
            BigInteger dP = null;
            privKey = privKey;
            BigInteger dQ = null;
            privKey = privKey;
            BigInteger qInv = null;
            BigInteger mP = input.remainder(p).modPow(dP, p);
            BigInteger mQ = input.remainder(q).modPow(dQ, q);
            // CRT recombination: h = ((mP - mQ) * qInv mod p) * q + mQ.
            BigInteger h = mP.subtract(mQ);
            BigInteger tmp1 = h;
            h = h.multiply(qInv);
            tmp1 = h;
            h = h.mod(p);
            tmp1 = h;
            h = h.multiply(q);
            tmp1 = h;
            h = h.add(mQ);
            tmp1 = h;
            return h;
        } else {
            privParams = key;
            BigInteger exponent = privParams.exponent;
            BigInteger modulus = privParams.modulus;
            return input.modPow(exponent, modulus);
        }
    }
}
