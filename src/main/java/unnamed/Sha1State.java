package unnamed;

/**
 * Running state of a one-shot SHA-1: the five chaining words, a 64-byte block being filled, and the
 * length so far. The caller sets the initial words and does the final padding itself.
 */
final class Sha1State {

   public int[] words = new int[5];
   /**
    * Length of the input so far in bits (8 per byte), because CryptoHelper writes this value
    * unchanged as the SHA-1 length field.
    */
   public long bitCount;
   public byte[] digest;
   /**
    * Offset of the next byte inside the current 64-byte block.
    */
   public int bufferOffset;
   private byte[] block = new byte[64];
   private int[] w = new int[80];

   public final void update(byte[] data) {
      for(int i = 0; i < data.length; ++i) {
         this.append(data[i]);
      }

   }

   public final void append(byte b) {
      this.block[this.bufferOffset++] = b;
      this.bitCount += 8;
      if(this.bufferOffset == 64) {
         this.compress();
         this.bufferOffset = 0;
      }

   }

   private void compress() {
      int t;
      for(t = 0; t < 16; ++t) {
         this.w[t] = this.block[t * 4] << 24 | (this.block[t * 4 + 1] & 255) << 16 | (this.block[t * 4 + 2] & 255) << 8 | this.block[t * 4 + 3] & 255;
      }

      for(t = 16; t < 80; ++t) {
         int x = this.w[t - 3] ^ this.w[t - 8] ^ this.w[t - 14] ^ this.w[t - 16];
         this.w[t] = x << 1 | x >>> 31;
      }

      int a = this.words[0];
      int b = this.words[1];
      int c = this.words[2];
      int d = this.words[3];
      int e = this.words[4];

      for(t = 0; t < 80; ++t) {
         int f;
         int k;
         if(t < 20) {
            f = b & c | ~b & d;
            k = 1518500249;
         } else if(t < 40) {
            f = b ^ c ^ d;
            k = 1859775393;
         } else if(t < 60) {
            f = b & c | b & d | c & d;
            k = -1894007588;
         } else {
            f = b ^ c ^ d;
            k = -899497514;
         }

         int temp = (a << 5 | a >>> 27) + f + e + k + this.w[t];
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      this.words[0] += a;
      this.words[1] += b;
      this.words[2] += c;
      this.words[3] += d;
      this.words[4] += e;
   }
}
