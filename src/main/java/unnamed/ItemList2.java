/*
 * Abstract ordered list whose hash and equality come from its elements. A null element counts as
 * EmptyElement.EMPTY.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 一组依次相关联的同类数据。
 * 
 */
public abstract class ItemList2 extends EqualityBase {
	
	/**
	 * 存放一组同类数据对象的列表。
	 */
	Vector items = new Vector();
	
	/**
	 * 获取当前列表对象的散列码。
	 * 
	 * @return 列表对象的散列码
	 */
	public int hashCode() {
		// The hash starts from the size and then, for each element, computes n * 17 XOR the
		// element's hash, so element order changes the result.
		int n = items.size();
		for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
			n = (n * 17) ^ nextItem(e).hashCode();
		}
		return n;
	}
	
	/**
	 * 判断当前列表是否和另外一个列表相同。
	 * 
	 * @param other 用于比较的列表对象
	 * 
	 * @return 相同则返回true
	 */
	final boolean matchesKey(Key other) {
		if (! (other instanceof ItemList2)) {
			return false;
		}
		ItemList2 o = (ItemList2)other;
		if (items.size() != o.items.size()) {
			return false;
		}
		// The sizes already match, so both enumerations run out together.
		for (Enumeration e = items.elements(), oe = o.items.elements(); e.hasMoreElements(); ) {
			DataSource current = nextItem(e), rhs = nextItem(oe);
			Key v = current.getData(), w = rhs.getData();
			// Data that is the same reference matches without calling equals, and any other pair
			// must be equal by equals.
			if ((v != w) && (! v.equals(w))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 返回下一个同类数据对象。元素为null时返回空元素。
	 * 
	 * @param e 要进行列表操作的枚举对象
	 * 
	 * @return 依次列表中的数据
	 */
	private static DataSource nextItem(Enumeration e) {
		DataSource d = (DataSource)e.nextElement();
		return (d != null) ? d : EmptyElement.EMPTY;
	}
	
	/**
	 * 返回该列表的字符级表示形式。
	 * 
	 * @return 该列表的字符串表示
	 * 
	 * @see Object#toString()
	 */
	public String toString() {
		return items.toString();
	}
	
}
