/*
 * Holds its own copy of a byte array plus a link to the next Listener, so chunks can be chained
 * into a singly linked sequence.
 */
package unnamed;

public final class ByteChunk implements Listener {
	public byte[] data;

	public Listener next;

	public ByteChunk(Listener nxt, byte[] buffer) {
		this(nxt, buffer, 0, buffer.length);
	}

	private ByteChunk(Listener nxt, byte[] buffer, int offset, int length) {
		this.data = new byte[length];
		this.next = nxt;
		System.arraycopy(buffer, 0, this.data, 0, length);
	}
}
