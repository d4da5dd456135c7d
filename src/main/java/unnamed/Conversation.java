/*
 * Holds a conversation id and a list of its messages, trimmed to 20 as messages are added, and
 * converts both to and from a byte array. The stored format is the UTF id, an int count, then a
 * long and three UTF strings for each message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 会话：按 id 保存最近的最多 20 条消息
 */
public final class Conversation extends StorableItem {

    private String conversationId;

    private Vector messages;

    public Conversation(String id) {
        super();
        // The initial capacity of 20 matches the cap applied in addMessage.
        messages = new Vector(20);
        conversationId = id;
    }

    public final String getId() {
        return conversationId;
    }

    public final void addMessage(Message message) {
        /* Keep at most 20 messages, dropping the oldest */
        if (messages.size() >= 20) {
            messages.removeElementAt(0);
        }

        messages.addElement(message);
    }

    public final Object getMessage(int idx) {
        return messages.elementAt(idx);
    }

    public final boolean removeMessage(Message m) {
        return messages.removeElement(m);
    }

    public final int messageCount() {
        return messages.size();
    }

    public static Conversation fromBytes(byte[] data) {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputWrapper din = new DataInputWrapper((bin));
        Conversation conv = null;
        // No cap applies here, so a stored count above 20 yields that many messages until
        // addMessage trims them.
        Vector msgs = new Vector(20);
        try {
            String cid = din.readUTF();
            conv = new Conversation(cid);
            int ic = din.readInt();
            for (int i = 0; i < ic; i++) {
                // Java evaluates arguments left to right, so the three strings fill constructor
                // positions 3, 4 and 7 in the order they were written.
                msgs.addElement(new Message(din.readLong(), null, din.readUTF(), din.readUTF(), 0, null,
                                            din.readUTF()));
            }
            conv.messages = msgs;
            closeInput(bin, din);
        } catch (IOException e) {
            // A read failure returns null rather than a partial conversation.
            return null;
        }
        return conv;
    }

    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataWriter bos = new DataWriter(bo);
        bos.writeUTF(conversationId);
        int ic = this.messages.size();
        bos.writeInt(ic);
        for (int i = 0; i < ic; i++) {
            Message msg = (Message) messages.elementAt(i);
            // Fields are written in the exact order fromBytes reads them back.
            bos.writeLong(msg.time);
            // The payload must be a String, and it and the two fields after it must not be null
            // for writeUTF.
            bos.writeUTF((String) msg.payload);
            bos.writeUTF(msg.content);
            bos.writeUTF(msg.subtitle);
        }
        byte[] b = bo.toByteArray();
        closeOutput(bo, bos);
        return b;
    }
}
