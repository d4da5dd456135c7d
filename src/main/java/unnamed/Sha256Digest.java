/*
 * Computes SHA-256 hashes. processBlock packs four input bytes at a time into a 16-word block
 * buffer and compresses the block once it is full. writeLength puts the 64-bit bit count into the
 * last two words of the final block. writeDigest calls the inherited finish, writes the eight
 * state words and resets. The state words and schedule carry over between calls until reset.
 */
package unnamed;

public final class Sha256Digest extends DigestBase {
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int h5;
    private int h6;
    private int h7;
    /**
     * Holds the 16 block words in slots 0 to 15 and the expanded schedule in slots 16 to 63;
     * wordIndex counts how many block words are filled.
     */
    private int[] schedule = new int[64];
    private int wordIndex;

    /**
     * Sixty-four round constants, one per compression step, indexed by t in processFinalBlock.
     */
    private static int[]
            ROUND_CONSTANTS = {
            1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993,
            -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987,
            1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522,
            264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986,
            -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585,
            113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291,
            1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885,
            -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344,
            430227734, 506948616, 659060556, 883997877, 958139571, 1322822218,
            1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872,
            -1866530822, -1538233109, -1090935817, -965641998,
    };

    public Sha256Digest() {
        this.reset();
    }

    @Override
    public final String getAlgorithmName() {
        return "SHA-256";
    }

    public final int getDigestLength() {
        return 32;
    }

    /**
     * Reads one big-endian 32-bit word. The first byte needs no mask because << 24 shifts its
     * sign-extended upper bits out; the other bytes are masked with 255 so their sign bits don't
     * spread. Example: bytes 0x80, 0x01, 0x02, 0x03 give 0x80010203.
     */
    protected final void processBlock(byte[] in, int offset) {
        int part1 = in[offset] << 24;
        int part2 = part1 | (in[++offset] & 255) << 16;
        int part3 = part2 | (in[++offset] & 255) << 8;
        int word = part3 | in[++offset] & 255;
        this.schedule[this.wordIndex] = word;
        ++this.wordIndex;
        // The sixteenth word completes a block, which is compressed at once and clears the buffer.
        if (this.wordIndex == 16) {
            this.processFinalBlock();
        }
    }

    /**
     * Words 14 and 15 must be free for the length. If more than 14 words are already filled, that
     * block is compressed first and the length goes into a fresh, zeroed block.
     */
    protected final void writeLength(long bitLength) {
        if (this.wordIndex > 14) {
            this.processFinalBlock();
        }

        this.schedule[14] = (int) (bitLength >>> 32);
        this.schedule[15] = (int) bitLength;
    }

    // The digest is written into the output array starting at offset.
    public final int writeDigest(byte[] out, int offset) {
        this.finish();
        // out needs 32 bytes starting at offset; the eight words go out big-endian, and the reset
        // afterwards leaves the object ready for a new hash.
        ByteWriter.writeInt(this.h0, out, offset);
        ByteWriter.writeInt(this.h1, out, offset + 4);
        ByteWriter.writeInt(this.h2, out, offset + 8);
        ByteWriter.writeInt(this.h3, out, offset + 12);
        ByteWriter.writeInt(this.h4, out, offset + 16);
        ByteWriter.writeInt(this.h5, out, offset + 20);
        ByteWriter.writeInt(this.h6, out, offset + 24);
        ByteWriter.writeInt(this.h7, out, offset + 28);
        this.reset();
        return 32;
    }

    /**
     * Restores the eight initial state words and zeroes the word count and all 64 schedule slots.
     */
    public final void reset() {
        super.reset();
        this.h0 = 1779033703;
        this.h1 = -1150833019;
        this.h2 = 1013904242;
        this.h3 = -1521486534;
        this.h4 = 1359893119;
        this.h5 = -1694144372;
        this.h6 = 528734635;
        this.h7 = 1541459225;
        this.wordIndex = 0;

        for (int i = 0; i != this.schedule.length; ++i) {
            this.schedule[i] = 0;
        }
    }

    /**
     * Despite its name, this compresses every full block: it expands the schedule, runs 64 rounds
     * on working copies of the state and adds the results back into h0 to h7.
     */
    protected final void processFinalBlock() {
        // expand the 16 input words to the 64-word message schedule
        for (int t = 16; t <= 63; ++t) {
            int w2 = this.schedule[t - 2];
            // A right rotation is built from two shifts, x >>> n | x << (32 - n), here with n = 17
            // and n = 19.
            int rot1 = w2 >>> 17 | w2 << 15;
            int rot2 = w2 >>> 19 | w2 << 13;
            int shift = w2 >>> 10;
            int sigma1 = rot1 ^ rot2 ^ shift;
            sigma1 += this.schedule[t - 7];
            int w15 = this.schedule[t - 15];
            rot1 = w15 >>> 7 | w15 << 25;
            rot2 = w15 >>> 18 | w15 << 14;
            shift = w15 >>> 3;
            int sigma0 = rot1 ^ rot2 ^ shift;
            int sum = sigma1 + sigma0;
            int w16 = this.schedule[t - 16];
            this.schedule[t] = sum + w16;
        }

        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;
        int f = this.h5;
        int g = this.h6;
        int h = this.h7;
        int t = 0;

        // Each pass does eight rounds and rotates which variable plays each role instead of moving
        // values, so the 8 passes cover t = 0 to 63.
        for (int round = 0; round < 8; ++round) {
            h += bigSigma1(e) + choose(e, f, g) + ROUND_CONSTANTS[t] + this.schedule[t];
            d += h;
            h += bigSigma0(a) + majority(a, b, c);
            ++t;
            g += bigSigma1(d) + choose(d, e, f) + ROUND_CONSTANTS[t] + this.schedule[t];
            c += g;
            g += bigSigma0(h) + majority(h, a, b);
            ++t;
            f += bigSigma1(c) + choose(c, d, e) + ROUND_CONSTANTS[t] + this.schedule[t];
            b += f;
            f += bigSigma0(g) + majority(g, h, a);
            ++t;
            e += bigSigma1(b) + choose(b, c, d) + ROUND_CONSTANTS[t] + this.schedule[t];
            a += e;
            e += bigSigma0(f) + majority(f, g, h);
            ++t;
            d += bigSigma1(a) + choose(a, b, c) + ROUND_CONSTANTS[t] + this.schedule[t];
            h += d;
            d += bigSigma0(e) + majority(e, f, g);
            ++t;
            c += bigSigma1(h) + choose(h, a, b) + ROUND_CONSTANTS[t] + this.schedule[t];
            g += c;
            c += bigSigma0(d) + majority(d, e, f);
            ++t;
            b += bigSigma1(g) + choose(g, h, a) + ROUND_CONSTANTS[t] + this.schedule[t];
            f += b;
            b += bigSigma0(c) + majority(c, d, e);
            ++t;
            a += bigSigma1(f) + choose(f, g, h) + ROUND_CONSTANTS[t] + this.schedule[t];
            e += a;
            a += bigSigma0(b) + majority(b, c, d);
            ++t;
        }

        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        this.h5 += f;
        this.h6 += g;
        this.h7 += h;
        this.wordIndex = 0;

        // Only slots 0 to 15 are cleared; the expansion rewrites slots 16 to 63 on every block.
        for (int i = 0; i < 16; ++i) {
            this.schedule[i] = 0;
        }

    }

    /**
     * Takes bits of y where x is 1 and bits of z where x is 0.
     */
    private static int choose(int x, int y, int z) {
        return x & y ^ ~x & z;
    }

    /**
     * Each result bit is the majority of the three input bits.
     */
    private static int majority(int x, int y, int z) {
        return x & y ^ x & z ^ y & z;
    }

    private static int bigSigma0(int x) {
        int rot1 = x >>> 2 | x << 30;
        int rot2 = x >>> 13 | x << 19;
        int rot3 = x >>> 22 | x << 10;
        return rot1 ^ rot2 ^ rot3;
    }

    private static int bigSigma1(int x) {
        int rot1 = x >>> 6 | x << 26;
        int rot2 = x >>> 11 | x << 21;
        int rot3 = x >>> 25 | x << 7;
        return rot1 ^ rot2 ^ rot3;
    }

}
