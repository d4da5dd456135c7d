/*
 * Hands out successive pieces of a string split at character 46, one per nextSegment call, with
 * position holding where the next piece starts.
 */
package unnamed;

public final class DotSegmentReader {
   private String text;
   int position;

   public DotSegmentReader(String segment) {
      this.text = segment;
      this.position = 0;
   }

   public final String nextSegment() {
      if(this.position == -1) {
         return null;
      } else {
         int indexOf;
         if((indexOf = this.text.indexOf(46, this.position)) == -1) {
            String s = this.text.substring(this.position);
            // Position -1 marks the end, so later calls return null; "a.b." yields "a", "b", ""
            // and then null.
            this.position = -1;
            return s;
         } else {
            String s = this.text.substring(this.position, indexOf);
            this.position = indexOf + 1;
            return s;
         }
      }
   }
}
