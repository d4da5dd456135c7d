/*
 * Pairs a character key with a Vector of items (initial capacity 12) and an index.
 */
package unnamed;

import java.util.Vector;

final class KeyEntry {
	char key;
	Vector items;
	int index;

	private KeyEntry(char key, int index, byte unused) {
		this.items = new Vector(12);
		this.key = key;
		this.index = index;
	}

	KeyEntry(char key, int index) {
		this(key, -1, (byte) 0);
	}
}
