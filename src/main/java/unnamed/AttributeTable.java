package unnamed;

import java.util.Hashtable;

/**
 * Key/value pair.
 *
 */
public class AttributeTable {
  /** Key int. */
  private int key;
  /** Value. */
  private Object value;

  /**
   * Two-arg constructor.
   *
   * @param iKey int
   * @param objValue Object
   */
  AttributeTable(int iKey, Object objValue) {
    this.key = iKey;
    this.value = objValue;
  }

  /**
   * Gets the key for this pair.
   *
   * @return int
   */
  public final int getKey() {
    return this.key;
  }

  /**
   * Gets the value for this pair.
   *
   * @return Object
   */
  public final Object getValue() {
    return value;
  }

  public AttributeTable() {
  }

  /**
   * put.
   * @param htTable Hashtable
   * @param iKey int
   * @param objAttr Object
   */
  public static void put(Hashtable htTable, int iKey, Object objAttr) {
    // Hashtable accepts only objects, so the int key is boxed here. Lookups must use an equal
    // Integer key.
    htTable.put(CommonUtils.cachedInteger(iKey), objAttr);
  }
}
