package unnamed;

import java.util.Random;

public final class CryptoRandom extends Random {
    private ByteSink entropySource;
    private static final ByteSink defaultSource = new StreamCipher(new Digest());

    static {
        new StreamCipher(new Sha256Digest());
    }

    // Initializes this random number generator using the given entropy source.
    private CryptoRandom(ByteSink source) {
        // Seed 0 matters: the superclass constructor calls the overridden setSeed before
        // entropySource is assigned, and setSeed skips zero.
        super(0L);
        entropySource = source;
    }

    // Creates a new CryptoRandom with default entropy and seeds it with the current time.
    public CryptoRandom() {
        // Every instance shares the one default source, so each new instance mixes another
        // timestamp into it.
        this(defaultSource);
        setSeed(System.currentTimeMillis());
    }

    // Fills the provided byte array with random bytes from the underlying entropy source.
    public final void fillBytes(byte[] buffer) {
        entropySource.writeBytes(buffer);
    }

    // Sets the seed value for this random number generator; zero is ignored.
    public final void setSeed(long seed) {
        if (seed != 0L) {
            entropySource.writeLong(seed);
        }
    }

    // Generates and returns a random 32-bit integer.
    public final int nextInt() {
        byte[] buffer = new byte[4];
        fillBytes(buffer);
        int result = 0;
        for (int i = 0; i < 4; i++) {
            // Bytes are combined big-endian: 1, 2, 3, 4 give 0x01020304.
            result = (result << 8) + (buffer[i] & 255);
        }
        return result;
    }

    protected final int next(int bits) {
        // For example, 12 bits reads 2 bytes and keeps the low 12 bits.
        int byteCount = (bits + 7) / 8;
        byte[] buffer = new byte[byteCount];
        fillBytes(buffer);
        int result = 0;
        for (int i = 0; i < byteCount; i++) {
            result = (result << 8) + (buffer[i] & 255);
        }
        // a shift by 32 wraps around, so a full word is returned unmasked
        return bits >= 32 ? result : result & (1 << bits) - 1;
    }
}
