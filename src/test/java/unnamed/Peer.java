package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.Node;
import standin.Packet;

/**
 * A second client for tests: logs a user in on the stand-in's socket as the app does on a password
 * login (REGISTER 300, then 301 with the Digest attribute and the device body), keeps
 * every packet the server sends, and sends raw requests. Frames go through the stand-in's own codec
 * (Packet, turned into the client's form, and Node for bodies).
 *
 * <pre>
 * try (Peer p = Peer.login(server, "13800000002")) {
 *     Packet sent = p.send(11, 55, Node.el(0xC0).add(Node.el(0xC2)...));   // a SERVICE request
 *     Packet reply = p.reply(sent, 5000);
 *     Packet push = p.await(3, 59, 5000);                                 // a NOTIFY 59
 * }
 * </pre>
 */
final class Peer implements AutoCloseable {
    /** Call ids of their own range: below the server's (1,000,000,000), far above the app's counter. */
    private static final AtomicLong CALL_IDS = new AtomicLong(500000000L);

    final standin.User user;
    /** This login's own URI (the app takes it from the profile push, event 54). */
    final String uri;
    private final Socket socket;
    private final OutputStream out;
    private final List<Packet> received = new ArrayList<>();
    private final List<Packet> all = new ArrayList<>();
    private int cseq = 1;

    private Peer(standin.Server server, standin.User user) throws IOException {
        this.user = user;
        this.uri = user.uri;
        socket = new Socket("127.0.0.1", server.getSocketPort());
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        Thread t = new Thread(this::read, "peer-" + user.mobile);
        t.setDaemon(true);
        t.start();
    }

    /** Logs the stand-in's user of this mobile number in (online, presence 400); fails unless both steps give 200. */
    static Peer login(standin.Server server, String mobile) throws IOException {
        return login(server, mobile, "400");
    }

    /** As {@link #login(standin.Server, String)} with the presence the login body announces ("-1" = hidden). */
    static Peer login(standin.Server server, String mobile, String presence) throws IOException {
        standin.User u = server.state().byMobile(mobile);
        if (u == null) throw new IllegalArgumentException("the stand-in has no user " + mobile);
        Peer p = new Peer(server, u);
        String xid = "<" + mobile + ">;id-type=mobile";
        long callId = CALL_IDS.incrementAndGet();
        Packet pre = Packet.request(9, null).add(26, xid).add(20, String.valueOf(callId))
                .add(19, String.valueOf(p.cseq++)).add(21, "0");
        p.expect200(p.write(pre, cnonce(clientForm(pre.encode()), "CN" + callId)));
        Node device = Node.el(0xC0)
                .add(Node.el(0xC2).str(0x80, "J2ME").str(0x81, "3.6.2").str(0x97, "Phone Model:JE2.0-GENERIC-COMMON")
                        .str(0x82, ""))
                .add(Node.el(0xC3).str(0x83, "17")).add(Node.el(0xC4).str(0x83, "F"))
                .add(Node.el(0xC5).add(Node.el(0xC6).str(0x85, "").str(0x86, "v4default"))
                        .add(Node.el(0xC7).str(0x85, "").str(0x87, "v4default")))
                .add(Node.el(0xC8).add(Node.el(0xC9).str(0x83, presence).str(0x88, "")))
                .add(Node.el(0xD2).str(0x93, "127.0.0.1"));
        Packet reg = Packet.request(9, null).add(26, xid)
                .add(16, "Digest algorithm=\"SHA1-sess-v4\", response=\"null\"")
                .add(20, String.valueOf(callId)).add(19, String.valueOf(p.cseq++)).body(device);
        p.expect200(p.write(reg));
        return p;
    }

    private void expect200(Packet sent) throws IOException {
        Packet r = reply(sent, 5000);
        if (r == null || r.status != 200) {
            close();
            throw new IOException("login of " + user + " answered " + (r == null ? "nothing" : r.status));
        }
    }

    /**
     * Sends a request as the app builds it: attribute 26 = own sid, a new call id (20), the next CSeq
     * (19, with the command byte), the event (24) unless 0, the given attributes as key/value pairs and
     * the body (null = none). Commands 1-6, 13 and 14 carry the own URI in the header. Returns what was sent.
     */
    Packet send(int cmd, int event, Node body, Object... attrs) throws IOException {
        return sendOn(String.valueOf(CALL_IDS.incrementAndGet()), cmd, event, body, attrs);
    }

    /** As {@link #send}, on this call id (20): in the dialog it names, e.g. a chat the peer opened with an INVITE. */
    Packet sendOn(String callId, int cmd, int event, Node body, Object... attrs) throws IOException {
        Packet p = Packet.request(cmd, uri).add(26, user.sid).add(20, callId);
        synchronized (this) {
            p.add(19, String.valueOf(cseq++));
        }
        if (event != 0) p.addEvent(event);
        for (int i = 0; i + 1 < attrs.length; i += 2) p.add((Integer) attrs[i], (String) attrs[i + 1]);
        if (body != null) p.body(body);
        return write(p);
    }

    /** A body of one raw text, as chat texts and the INVITE's SDP go. */
    static Node text(String text) {
        byte[] raw = Packet.raw(text);
        return Node.parse(raw, 0, raw.length);
    }

    /** Sends a chat message (MESSAGE 317 without a conversation) to that URI, which the stand-in relays or queues. */
    Packet message(String toUri, String text) throws IOException {
        return send(6, 0, text(text), 29, toUri, 17, "text/plain");
    }

    /**
     * Sends a text (MESSAGE 317) in the dialog of this call id: a chat the peer opened (its INVITE's call id),
     * or a group's (29 the group's URI).
     */
    Packet say(String callId, String toUri, String text) throws IOException {
        return sendOn(callId, 6, 0, text(text), 29, toUri, 17, "text/plain");
    }

    /** Writes any packet in the client's form. */
    Packet write(Packet p) throws IOException {
        return write(p, clientForm(p.encode()));
    }

    /** Writes the frame of this packet. */
    synchronized Packet write(Packet p, byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
        return p;
    }

    /**
     * The frame in the client's form: after a request command that carries no URI (1-6, 13 and 14 do)
     * the client has one byte where the server has two.
     */
    static byte[] clientForm(byte[] f) {
        int cmd = f[5] & 0xff;
        if ((f[3] & 0x80) != 0 || cmd >= 1 && cmd <= 6 || cmd == 13 || cmd == 14) return f;
        byte[] c = new byte[f.length - 1];
        System.arraycopy(f, 0, c, 0, 7);
        System.arraycopy(f, 8, c, 7, c.length - 7);
        c[0] = (byte) (c.length >> 8);
        c[1] = (byte) c.length;
        return c;
    }

    /**
     * The frame (without body) with attribute 39 added at its end: the cnonce that marks the pre-login,
     * which only the client sends.
     */
    static byte[] cnonce(byte[] f, String value) {
        byte[] v = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] c = java.util.Arrays.copyOf(f, f.length + v.length + 2);
        c[f.length] = 39;
        System.arraycopy(v, 0, c, f.length + 1, v.length);
        c[4]++;
        c[0] = (byte) (c.length >> 8);
        c[1] = (byte) c.length;
        return c;
    }

    /** The server's reply to a request sent (same call id and CSeq), or null after ms. */
    Packet reply(Packet sent, long ms) {
        return take(p -> p.response && String.valueOf(p.get(20)).equals(sent.get(20))
                && String.valueOf(p.get(19)).equals(sent.get(19)), ms);
    }

    /** The first server request of this command and event (0 = none) not taken yet, or null after ms. */
    Packet await(int cmd, int event, long ms) {
        return take(p -> !p.response && p.cmd == cmd && p.event() == event, ms);
    }

    /** Everything received so far, in order (taken packets included). */
    List<Packet> received() {
        synchronized (received) {
            return new ArrayList<>(all);
        }
    }

    /** Forgets what was received and not taken yet (a test starts from a clean slate). */
    void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    private Packet take(java.util.function.Predicate<Packet> what, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (Packet p : received) {
                    if (what.test(p)) {
                        received.remove(p);
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void read() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] frame;
            while ((frame = Packet.readFrame(in)) != null) {
                Packet p = Packet.decode(clientForm(frame));
                synchronized (received) {
                    received.add(p);
                    all.add(p);
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
