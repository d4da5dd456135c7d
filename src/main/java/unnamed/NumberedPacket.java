/*
 * Gives each new packet an id from a static counter shared by all instances: the first gets "1",
 * the next "2", and so on.
 */
package unnamed;

public final class NumberedPacket extends StorableItem {
    private static int counter;
    private String messageId;
    public byte[] data;

    static {
        counter = 0;
    }

    public NumberedPacket() {
        counter++;
        messageId = String.valueOf(counter);
    }

    public final String getId() {
        return messageId;
    }

    public final byte[] getData() {
        return data;
    }

    public final byte[] serialize() {
        return null;
    }
}
