/*
 * An abstract key that returns itself as content and requires hashing, equality and encoding to an
 * Asn1OutputStream.
 */
package unnamed;

import java.io.IOException;

public abstract class Key extends Encodable {
    public final Key createContent() {
        return this;
    }

    public abstract int hashCode();

    public abstract boolean equals(final Object other);

    abstract void encode(final Asn1OutputStream out) throws IOException;
}
