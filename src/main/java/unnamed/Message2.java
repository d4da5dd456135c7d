/*
 * Event message with an int type and a string-keyed parameter table; setParam drops null keys or
 * values, and getParam returns null for absent keys.
 */
package unnamed;

import java.util.Hashtable;

public final class Message2 {
	private final Hashtable params;
	public int type;

	public Message2(final int type) {
		this.type = type;
		this.params = new Hashtable();
	}

	public final void setParam(final String key, final Object value) {
		if (key != null && value != null) {
			this.params.put(key, value);
		}
	}

	public final Object getParam(final Object key) {
		return this.params.get(key);
	}

	public final int getType() {
		return this.type;
	}
}
