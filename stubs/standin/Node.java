/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tagged tree of a packet body: element start 0xC0|t, end 0xE0|t, tagged
 * string 0x80|t + UTF-8 + 0x00, raw string (marker byte below 0x80) + UTF-8 + 0x00, which names
 * the enclosing element. Tags are kept as the full byte (0xC3, 0x81 ...).
 *
 * The client only looks below the first element, never at it, so every reply body is wrapped in
 * an outer element: {@code Node.el(0xC0).add(...)}.
 */
public final class Node {
    /** Element tag byte (0xC0-0xDF); -1 for the document returned by {@link #parse}. */
    public final int tag;
    /** Raw string inside this element, or null. */
    public String name;
    /** Strings, raw strings and child elements in order. */
    private final List<Object> items = new ArrayList<Object>();

    private static final class Str {
        final int tag;
        final String value;

        Str(int tag, String value) {
            this.tag = tag;
            this.value = value;
        }
    }

    private static final class Raw {
        final String value;

        Raw(String value) {
            this.value = value;
        }
    }

    private Node(int tag) {
        this.tag = tag;
    }

    /** A new element; the tag is the start byte (0xC0-0xDF) or its low five bits. */
    public static Node el(int tag) {
        return new Node(0xC0 | (tag & 0x1f));
    }

    // ---------------------------------------------------------------- building

    /** Adds a tagged string (tag 0x80-0xBF or its low six bits); a null value is left out. */
    public Node str(int tag, String value) {
        if (value != null) {
            items.add(new Str(0x80 | (tag & 0x3f), value));
        }
        return this;
    }

    public Node str(int tag, int value) {
        return str(tag, String.valueOf(value));
    }

    /** Sets the raw string of this element. */
    public Node raw(String value) {
        name = value;
        items.add(new Raw(value));
        return this;
    }

    public Node add(Node child) {
        if (child != null) {
            items.add(child);
        }
        return this;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toByteArray();
    }

    private void write(ByteArrayOutputStream out) {
        if (tag >= 0) {
            out.write(tag);
        }
        for (Object o : items) {
            if (o instanceof Str) {
                out.write(((Str) o).tag);
                Packet.writeZ(out, ((Str) o).value);
            } else if (o instanceof Raw) {
                out.write(0);
                Packet.writeZ(out, ((Raw) o).value);
            } else {
                ((Node) o).write(out);
            }
        }
        if (tag >= 0) {
            out.write(0xE0 | (tag & 0x1f));
        }
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parses a body leniently: unclosed elements end at the end of the bytes, surplus end tags
     * are ignored. The client leaves some elements open (e.g. the rows of Request 209), so rows
     * may come nested; {@link #strings()} gives everything in order to split such rows.
     */
    public static Node parse(byte[] b, int from, int to) {
        Node doc = new Node(-1);
        List<Node> stack = new ArrayList<Node>();
        stack.add(doc);
        int[] pos = {from};
        while (pos[0] < to) {
            int x = b[pos[0]++] & 0xff;
            Node cur = stack.get(stack.size() - 1);
            if (x < 0x80) {
                cur.raw(Packet.zstring(b, pos, to));
            } else if (x >= 0xE0) {
                if (stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                }
            } else if (x >= 0xC0) {
                Node n = new Node(x);
                cur.items.add(n);
                stack.add(n);
            } else {
                cur.items.add(new Str(x, Packet.zstring(b, pos, to)));
            }
        }
        return doc;
    }

    // ---------------------------------------------------------------- reading

    /** Last value of a tagged string directly in this element (the client's getString), or null. */
    public String get(int tag) {
        int t = 0x80 | (tag & 0x3f);
        String v = null;
        for (Object o : items) {
            if (o instanceof Str && ((Str) o).tag == t) {
                v = ((Str) o).value;
            }
        }
        return v;
    }

    /** Tagged strings of this element and all below, in order, as {tag, value} pairs. */
    public List<String[]> strings() {
        List<String[]> out = new ArrayList<String[]>();
        collect(out);
        return out;
    }

    /** The values of one string tag anywhere in this element (a request's body: p.tree()), in order. */
    public List<String> values(int tag) {
        List<String> out = new ArrayList<String>();
        for (String[] s : strings()) {
            if (Integer.parseInt(s[0], 16) == (0x80 | tag)) {
                out.add(s[1]);
            }
        }
        return out;
    }

    /** A value read as a decimal number, or otherwise when it is missing or not one. */
    public static int number(String v, int otherwise) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private void collect(List<String[]> out) {
        for (Object o : items) {
            if (o instanceof Str) {
                out.add(new String[] {Integer.toHexString(((Str) o).tag), ((Str) o).value});
            } else if (o instanceof Node) {
                ((Node) o).collect(out);
            }
        }
    }

    public List<Node> children() {
        List<Node> out = new ArrayList<Node>();
        for (Object o : items) {
            if (o instanceof Node) {
                out.add((Node) o);
            }
        }
        return out;
    }

    /** First element with this tag among the children, then deeper (the client's findNode). */
    public Node find(int tag) {
        int t = 0xC0 | (tag & 0x1f);
        for (Node c : children()) {
            if (c.tag == t) {
                return c;
            }
        }
        for (Node c : children()) {
            Node f = c.find(t);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Tagged string of the first element with this tag found below, or null. */
    public String get(int elementTag, int stringTag) {
        Node n = find(elementTag);
        return n == null ? null : n.get(stringTag);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(tag < 0 ? "doc" : Integer.toHexString(tag)).append('{');
        boolean first = true;
        for (Object o : items) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            if (o instanceof Str) {
                sb.append(Integer.toHexString(((Str) o).tag)).append('=').append(((Str) o).value);
            } else if (o instanceof Raw) {
                sb.append('"').append(((Raw) o).value).append('"');
            } else {
                sb.append(o);
            }
        }
        return sb.append('}').toString();
    }
}
