/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the socket protocol: a request (kind byte bit 7 clear) or a
 * response (bit 7 set), its attributes and its raw body bytes (see {@link Node} for the body tree).
 * The two directions differ in the header: the client writes one byte after commands outside
 * {1..6,13,14} and reads two; {@link #decode} reads the client form, {@link #encode} writes the
 * form the client reads.
 */
public final class Packet {
    public static final int KIND_REQUEST = 0x15;
    public static final int KIND_RESPONSE = 0x95;

    /** Attribute keys the client's reader understands (PacketHandler.readHeaders); 39 is never sent. */
    private static final int[] CLIENT_READABLE = {16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 28, 29, 31, 34, 35, 36, 37};

    /** One attribute. Key 24 holds a number; key 19 carries the command byte after its string. */
    public static final class Attr {
        public final int key;
        public final String value;
        public final int number;

        Attr(int key, String value, int number) {
            this.key = key;
            this.value = value;
            this.number = number;
        }

        public String toString() {
            return key == 24 ? key + "=" + number : key == 19 ? key + "=" + value + "/" + number : key + "=" + value;
        }
    }

    public boolean response;
    /** Request: the command byte. Response: the command byte that follows attribute 19. */
    public int cmd;
    /** Response status. */
    public int status;
    /** Request header string of commands 1-6, 13, 14 (the client puts its own URI there). */
    public String target;
    private final List<Attr> attrs = new ArrayList<Attr>();
    public byte[] body = new byte[0];

    static boolean carriesUri(int cmd) {
        return cmd == 1 || cmd == 2 || cmd == 3 || cmd == 4 || cmd == 5 || cmd == 6 || cmd == 13 || cmd == 14;
    }

    // ---------------------------------------------------------------- building

    /** A server request (NOTIFY, MESSAGE, INVITE, BYE ...). */
    public static Packet request(int cmd, String target) {
        Packet p = new Packet();
        p.cmd = cmd;
        p.target = target;
        return p;
    }

    /**
     * A reply to a client request: echoes call id (20), CSeq (19, with the request's command byte)
     * and, when present, the event (24), which the client needs to pick the tag space of the body.
     */
    public static Packet reply(Packet req, int status) {
        Packet p = new Packet();
        p.response = true;
        p.status = status;
        p.cmd = req.cmd;
        if (req.get(20) != null) {
            p.add(20, req.get(20));
        }
        p.add(19, req.get(19) == null ? "1" : req.get(19));
        if (req.has(24)) {
            p.addEvent(req.event());
        }
        return p;
    }

    public Packet add(int key, String value) {
        if (key == 24 || key == 39) {
            throw new IllegalArgumentException("use addEvent for 24; 39 is never sent");
        }
        attrs.add(new Attr(key, value == null ? "" : value, 0));
        return this;
    }

    public Packet addEvent(int event) {
        attrs.add(new Attr(24, null, event));
        return this;
    }

    public Packet body(byte[] b) {
        this.body = b == null ? new byte[0] : b;
        return this;
    }

    public Packet body(Node n) {
        return body(n.encode());
    }

    // ---------------------------------------------------------------- reading

    public boolean has(int key) {
        for (Attr a : attrs) {
            if (a.key == key) {
                return true;
            }
        }
        return false;
    }

    /** First string value of a key, or null. */
    public String get(int key) {
        for (Attr a : attrs) {
            if (a.key == key) {
                return a.value;
            }
        }
        return null;
    }

    /** All string values of a key, in order (keys 16 and 28 can repeat). */
    public List<String> getAll(int key) {
        List<String> out = new ArrayList<String>();
        for (Attr a : attrs) {
            if (a.key == key) {
                out.add(a.value);
            }
        }
        return out;
    }

    /** Attribute 24, or 0 when absent (what the client's getIntegerField yields). */
    public int event() {
        for (Attr a : attrs) {
            if (a.key == 24) {
                return a.number;
            }
        }
        return 0;
    }

    /** Attribute 20 as a number, 0 when absent or not numeric. */
    public long callId() {
        try {
            return Long.parseLong(get(20));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The body as a tree. */
    public Node tree() {
        return Node.parse(body, 0, body.length);
    }

    // ---------------------------------------------------------------- codec

    /** Reads one frame (length bytes included); null at a clean end of stream. */
    public static byte[] readFrame(InputStream in) throws IOException {
        int b1 = in.read();
        if (b1 < 0) {
            return null;
        }
        int b2 = in.read();
        if (b2 < 0) {
            throw new EOFException();
        }
        int len = (b1 << 8) | b2;
        if (len < 5) {
            throw new IOException("frame length " + len);
        }
        byte[] buf = new byte[len];
        buf[0] = (byte) b1;
        buf[1] = (byte) b2;
        int got = 2;
        while (got < len) {
            int n = in.read(buf, got, len - got);
            if (n < 0) {
                throw new EOFException();
            }
            got += n;
        }
        return buf;
    }

    /** Decodes a frame written by the client (SipMessageBuilder.buildPacket/encodeAttributes). */
    public static Packet decode(byte[] f) {
        Packet p = new Packet();
        int len = Math.min(f.length, ((f[0] & 0xff) << 8) | (f[1] & 0xff));
        int kind = f[3] & 0xff;
        int count = f[4] & 0xff;
        int[] pos = {5};
        p.response = (kind & 0x80) != 0;
        if (p.response) {
            p.status = ((f[5] & 0xff) << 8) | (f[6] & 0xff);
            pos[0] = 7;
        } else {
            p.cmd = f[5] & 0xff;
            pos[0] = 6;
            if (carriesUri(p.cmd)) {
                p.target = zstring(f, pos, len);
            } else {
                pos[0] += 1;
            }
        }
        for (int i = 0; i < count && pos[0] < len; i++) {
            int key = f[pos[0]] & 0xff;
            if (key < 16 || key >= 0x80) {
                break; // the count promised more than was written: the body starts here
            }
            pos[0]++;
            if (key == 24) {
                int v = pos[0] + 1 < len ? ((f[pos[0]] & 0xff) << 8) | (f[pos[0] + 1] & 0xff) : 0;
                pos[0] += 2;
                p.attrs.add(new Attr(24, null, v));
            } else if (key == 19) {
                String v = zstring(f, pos, len);
                int c = pos[0] < len ? f[pos[0]++] & 0xff : 0;
                p.attrs.add(new Attr(19, v, c));
                if (p.response) {
                    p.cmd = c;
                }
            } else {
                p.attrs.add(new Attr(key, zstring(f, pos, len), 0));
            }
        }
        int start = Math.min(pos[0], len);
        p.body = new byte[len - start];
        System.arraycopy(f, start, p.body, 0, p.body.length);
        return p;
    }

    /** Encodes in the form the client's PacketHandler.handlePacket reads. */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(response ? KIND_RESPONSE : KIND_REQUEST);
        out.write(attrs.size());
        if (response) {
            out.write(status >> 8);
            out.write(status);
        } else {
            out.write(cmd);
            if (carriesUri(cmd)) {
                writeZ(out, target == null ? "" : target);
            } else {
                out.write(1);
                out.write(0);
            }
        }
        for (Attr a : attrs) {
            if (!readable(a.key)) {
                throw new IllegalArgumentException("the client cannot read attribute " + a.key);
            }
            out.write(a.key);
            if (a.key == 24) {
                out.write(a.number >> 8);
                out.write(a.number);
            } else if (a.key == 19) {
                writeZ(out, a.value);
                out.write(cmd);
            } else {
                writeZ(out, a.value);
            }
        }
        out.write(body, 0, body.length);
        byte[] b = out.toByteArray();
        if (b.length > 0xffff) {
            throw new IllegalArgumentException("packet longer than 65535 bytes");
        }
        b[0] = (byte) (b.length >> 8);
        b[1] = (byte) b.length;
        return b;
    }

    private static boolean readable(int key) {
        for (int k : CLIENT_READABLE) {
            if (k == key) {
                return true;
            }
        }
        return false;
    }

    /** A body that is one raw string (marker 0, UTF-8, 0), which the app reads as the root's name. */
    public static byte[] raw(String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        writeZ(b, text);
        return b.toByteArray();
    }

    static void writeZ(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        out.write(0);
    }

    static String zstring(byte[] f, int[] pos, int end) {
        int s = pos[0];
        int e = s;
        while (e < end && f[e] != 0) {
            e++;
        }
        pos[0] = Math.min(e + 1, end);
        return new String(f, s, e - s, StandardCharsets.UTF_8);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (response) {
            sb.append("reply ").append(status).append(" cmd ").append(cmd);
        } else {
            sb.append("cmd ").append(cmd);
            if (target != null) {
                sb.append(" <").append(target).append('>');
            }
        }
        sb.append(' ').append(attrs);
        if (body.length > 0) {
            sb.append(" body ").append(body.length).append(" bytes");
        }
        return sb.toString();
    }
}
