/*
 * Computes a 20-byte SHA-1 digest from message words buffered four bytes at a time. processBlock
 * packs each four bytes into a big-endian word, and once 16 words are buffered processFinalBlock
 * expands them and mixes them into the five chaining values h0 to h4. writeLength places the
 * 64-bit bit count in the last two words. writeDigest calls finish, copies out the chaining values
 * and resets, so the instance can start a new digest at once.
 */
package unnamed;

public final class Digest extends DigestBase {

   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   /**
    * Slots 0 to 15 hold the buffered words of the current block. Slots 16 to 79 are recomputed
    * from them on every compression.
    */
   private int[] words = new int[80];
   private int wordIndex;

   public Digest() {
      this.reset();
   }

   public final String getAlgorithmName() {
      return "SHA-1";
   }

   public final int getDigestLength() {
      return 20;
   }

   protected final void processBlock(byte[] input, int offset) {
      // The first byte needs no mask, because shifting it left by 24 drops its sign-extended bits.
      this.words[this.wordIndex] = input[offset++] << 24 | (input[offset++] & 255) << 16 | (input[offset++] & 255) << 8 | input[offset++] & 255;
      if(++this.wordIndex == 16) {
         this.processFinalBlock();
      }

   }

   protected final void writeLength(long bitLength) {
      // Words 14 and 15 are reserved for the length. If padding has already filled past slot 14,
      // the current block is compressed first, which empties the buffer, so the length lands in a
      // fresh block.
      if(this.wordIndex > 14) {
         this.processFinalBlock();
      }

      this.words[14] = (int)(bitLength >>> 32);
      this.words[15] = (int)bitLength;
   }

   public final int writeDigest(byte[] out, int outOffset) {
      this.finish();
      // the digest is written starting at outOffset
      ByteWriter.writeInt(this.h0, out, outOffset);
      ByteWriter.writeInt(this.h1, out, outOffset + 4);
      ByteWriter.writeInt(this.h2, out, outOffset + 8);
      ByteWriter.writeInt(this.h3, out, outOffset + 12);
      ByteWriter.writeInt(this.h4, out, outOffset + 16);
      this.reset();
      return 20;
   }

   public final void reset() {
      super.reset();
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = -1009589776;
      this.wordIndex = 0;

      // All 80 words are cleared, not just the 16 buffered ones.
      for(int i = 0; i != this.words.length; ++i) {
         this.words[i] = 0;
      }

   }

   private static int choose(int x, int y, int z) {
      // Bitwise select: each bit comes from y where x is 1 and from z where x is 0. For x=1100,
      // y=1010 and z=0110 the result is 1010.
      return x & y | ~x & z;
   }

   private static int majority(int x, int y, int z) {
      // Each result bit is 1 when at least two of the three inputs have it set, so 1100, 1010 and
      // 0110 give 1110.
      return x & y | x & z | y & z;
   }

   protected final void processFinalBlock() {
      int index;
      // Extends the 16 block words to 80, each one the XOR of four earlier words rotated left by
      // one bit.
      for(index = 16; index < 80; ++index) {
         int temp = this.words[index - 3] ^ this.words[index - 8] ^ this.words[index - 14] ^ this.words[index - 16];
         this.words[index] = temp << 1 | temp >>> 31;
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;
      index = 0;

      int round;
      // Each of the four groups runs 20 steps as four passes of five unrolled steps. Rather than
      // shifting a to e after every step, the variables swap roles from line to line. Rotating
      // left by 30 equals rotating right by 2. The groups differ only in the mixing function and
      // the added constant.
      for(round = 0; round < 4; ++round) {
         e += choose(b, c, d) + (a << 5 | a >>> 27) + this.words[index++] + 1518500249;
         b = b << 30 | b >>> 2;
         d += choose(a, b, c) + (e << 5 | e >>> 27) + this.words[index++] + 1518500249;
         a = a << 30 | a >>> 2;
         c += choose(e, a, b) + (d << 5 | d >>> 27) + this.words[index++] + 1518500249;
         e = e << 30 | e >>> 2;
         b += choose(d, e, a) + (c << 5 | c >>> 27) + this.words[index++] + 1518500249;
         d = d << 30 | d >>> 2;
         a += choose(c, d, e) + (b << 5 | b >>> 27) + this.words[index++] + 1518500249;
         c = c << 30 | c >>> 2;
      }

      for(round = 0; round < 4; ++round) {
         e += (d ^ c ^ b) + (a << 5 | a >>> 27) + this.words[index++] + 1859775393;
         b = b << 30 | b >>> 2;
         d += (a ^ b ^ c) + (e << 5 | e >>> 27) + this.words[index++] + 1859775393;
         a = a << 30 | a >>> 2;
         c += (e ^ a ^ b) + (d << 5 | d >>> 27) + this.words[index++] + 1859775393;
         e = e << 30 | e >>> 2;
         b += (d ^ e ^ a) + (c << 5 | c >>> 27) + this.words[index++] + 1859775393;
         d = d << 30 | d >>> 2;
         a += (c ^ d ^ e) + (b << 5 | b >>> 27) + this.words[index++] + 1859775393;
         c = c << 30 | c >>> 2;
      }

      for(round = 0; round < 4; ++round) {
         e += majority(b, c, d) + (a << 5 | a >>> 27) + this.words[index++] + -1894007588;
         b = b << 30 | b >>> 2;
         d += majority(a, b, c) + (e << 5 | e >>> 27) + this.words[index++] + -1894007588;
         a = a << 30 | a >>> 2;
         c += majority(e, a, b) + (d << 5 | d >>> 27) + this.words[index++] + -1894007588;
         e = e << 30 | e >>> 2;
         b += majority(d, e, a) + (c << 5 | c >>> 27) + this.words[index++] + -1894007588;
         d = d << 30 | d >>> 2;
         a += majority(c, d, e) + (b << 5 | b >>> 27) + this.words[index++] + -1894007588;
         c = c << 30 | c >>> 2;
      }

      for(round = 0; round <= 3; ++round) {
         e += (d ^ c ^ b) + (a << 5 | a >>> 27) + this.words[index++] + -899497514;
         b = b << 30 | b >>> 2;
         d += (a ^ b ^ c) + (e << 5 | e >>> 27) + this.words[index++] + -899497514;
         a = a << 30 | a >>> 2;
         c += (e ^ a ^ b) + (d << 5 | d >>> 27) + this.words[index++] + -899497514;
         e = e << 30 | e >>> 2;
         b += (d ^ e ^ a) + (c << 5 | c >>> 27) + this.words[index++] + -899497514;
         d = d << 30 | d >>> 2;
         a += (c ^ d ^ e) + (b << 5 | b >>> 27) + this.words[index++] + -899497514;
         c = c << 30 | c >>> 2;
      }

      // The mixed values are added back into the chaining values, then the word buffer is emptied
      // for the next block.
      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      this.wordIndex = 0;

      for(int i = 0; i < 16; ++i) {
         this.words[i] = 0;
      }

   }
}
