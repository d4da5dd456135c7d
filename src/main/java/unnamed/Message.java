/*
 * Holds one message: its time, owning contact, title, subtitle, content, payload and an integer
 * code, each exposed by a getter. serialize flattens all of these except the owner into a byte
 * array. getId derives the identifier from the time alone, so two messages with the same time
 * share an id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Message extends StorableItem {
    long time;
    private Contact2 owner;
    private String title;
    String subtitle;
    Object payload = new Object();
    String content;
    public final int code;

    public Message(long time, Contact2 owner, Object payload, String content, int code) {
        this.time = time;
        this.owner = owner;
        this.payload = payload;
        this.code = code;
        this.content = content;
    }

    /**
     * Delegates to the five-argument constructor first and then sets title and subtitle; with the
     * shorter constructor, both stay null.
     */
    public Message(long time, Contact2 owner, Object payload, String content, int code, String title, String subtitle) {
        this(time, owner, payload, content, code);
        this.title = title;
        this.subtitle = subtitle;
    }

    public final Contact2 getOwner() {
        return this.owner;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final long getTime() {
        return this.time;
    }

    public final String getContent() {
        return this.content;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    /**
     * Writes code, time, title, subtitle, content and payload in that order, and any reader must
     * follow it. The payload must be a String here because it is cast before writing.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream stream;
        DataWriter writer = new DataWriter(stream = new ByteArrayOutputStream());
        writer.writeInt(this.code);
        writer.writeLong(this.time);
        writer.writeUTF(this.title);
        writer.writeUTF(this.subtitle);
        writer.writeUTF(this.content);
        writer.writeUTF((String) this.payload);
        byte[] data = stream.toByteArray();
        closeOutput(stream, writer);
        return data;
    }

    /**
     * Example: a time of 1000 gives the id "1000".
     */
    public final String getId() {
        return String.valueOf(this.time);
    }
}
