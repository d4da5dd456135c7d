/*
 * Plain holder for a kind byte, a Session payload, a count and two time fields.
 */
package unnamed;

final class Record {
	byte kind;
	Session payload;
	int count;
	long createdAt;
	long expiresAt;
	private Record(byte kind) { }

	Record() {
		this((byte) 0);
	}
}
