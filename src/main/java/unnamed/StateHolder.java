/*
 * Holds a Hashtable cache and a label; the constructor rejects a null core without storing it.
 */
package unnamed;

import java.util.Hashtable;

public final class StateHolder {

  protected StateHolder(ClientCore ref) {
    if(ref == null) {
  throw new IllegalArgumentException("CoreModule instance must be specified!");
     }

     this.cache = new Hashtable();
   }

  public final void release() {}
   Hashtable cache;
  String label;

   {
      this.label = "";
   }
}
