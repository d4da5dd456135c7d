/*
 * Builds a tree of nodes, each reading its name and tagged strings as offsets into its byte buffer
 * of zero-terminated UTF-8 text and decoding them only when asked. Children sit in a Vector locked
 * for every add, search and copy; findNode checks one level, then recurses into each child in
 * order, and can detach the match from its parent. stringRefs holds Tag entries pairing a refId
 * with an offset.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringTreeNode {

   private final byte[] data;
   private Vector children;
   Vector stringRefs;
   int id;
   /**
    * -1 means unnamed, and getName then returns null.
    */
   int nameIndex;

   {
      this.nameIndex = -1;
   }

   public StringTreeNode(byte[] data) {
      this.data = data;
      this.children = new Vector(1);
      this.stringRefs = new Vector(2);
   }

   /**
    * Returns this so additions can be chained.
    */
   public final StringTreeNode addChild(StringTreeNode child) {
      synchronized(this.children) {
         this.children.addElement(child);
         return this;
      }
   }

   // searches direct children first, then the deeper levels
   StringTreeNode findNode(int nodeId, boolean remove) {
      synchronized(this.children) {
         int size = this.children.size();

         StringTreeNode node;
         for(int i = 0; i < size; ++i) {
            if((node = (StringTreeNode)this.children.elementAt(i)).id == nodeId) {
               if(remove) {
                  // Removal detaches the node only from its direct parent; the recursive call
                  // takes each child's lock while this one is held.
                  this.children.removeElementAt(i);
               }

               return node;
            }
         }

         int count = this.children.size();

         for(int i = 0; i < count; ++i) {
            if((node = ((StringTreeNode)this.children.elementAt(i)).findNode(nodeId, remove)) != null) {
               return node;
            }
         }

         return null;
      }
   }

   public final StringTreeNode findChild(int nodeId) {
      return this.findNode(nodeId, false);
   }

   public final StringTreeNode[] getChildren() {
      synchronized(this.children) {
         StringTreeNode[] nodes = new StringTreeNode[this.children.size()];
         // Returns a copy, so callers can iterate without holding the lock.
         this.children.copyInto(nodes);
         return nodes;
      }
   }

   public final String getString(int refId) {
      synchronized(this.stringRefs) {
         // Scans from the end, so the most recently added Tag for a refId wins; null when none
         // matches.
         for(int i = this.stringRefs.size() - 1; i >= 0; --i) {
            Tag tag;
            if((tag = (Tag)this.stringRefs.elementAt(i)).refId == refId) {
               return readString(this.data, tag.offset);
            }
         }

         return null;
      }
   }

   public final String getName() {
      return this.nameIndex == -1 ? null : readString(this.data, this.nameIndex);
   }

  // reads a zero-terminated UTF-8 string starting at pos
  private static String readString(byte[] bytes, int pos)
  {
     if(bytes == null || pos < 0 || pos >= bytes.length)
     throw new IllegalArgumentException("Wrong parameters~~");

     // A missing terminator reads to the end of the array; bytes {97, 98, 0} give "ab" from
     // position 0 and an empty string from position 2.
     int next = pos;
     while (next < bytes.length && (bytes[next]) != 0)
    next++;

    if (next - pos > 0)
     try {
        return new String(bytes, pos, next - pos, "UTF-8");
     } catch (UnsupportedEncodingException e) { return ""; }
    else
    return "";
  }
}
