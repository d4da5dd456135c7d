/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Chat-history roaming: switching it on and off (343 / 344, service "12", each
 * confirmed by NOTIFY 49 SubscribeResult / 50 UnsubscribeResult, which the app's history page
 * waits for), the pages of one buddy's roamed messages (241) and deleting one of them (242).
 * While a user's roaming is on, {@link #keep} records every chat message the stand-in relays to or
 * from that user; switching it off deletes them.
 *
 * <p>Pages (241, C2{80 peer user id, 81 peer URI, 87 page index, 88 page size}), oldest first: page
 * 0 holds the remainder (total % size, or a full page), pages 1, 2 ... the following full pages, so
 * the newest page has the highest index, which the app fetches first. Times are GMT, as
 * "EEE dd MMM yyyy HH:mm:ss" (the app adds 8 hours).
 */
final class HistoryArea {
    private final Server server;
    private static final AtomicLong MESSAGE_IDS = new AtomicLong(System.currentTimeMillis());

    HistoryArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(11, 49, this::roamingOn);
        side.on(11, 50, this::roamingOff);
        side.on(11, 135, this::page);
        side.on(11, 136, this::delete);
    }

    /** Records a relayed message for both users whose roaming is on (caller holds the State lock). */
    static void keep(User from, User to, String text) {
        String id = String.valueOf(MESSAGE_IDS.incrementAndGet());
        String time = String.valueOf(System.currentTimeMillis());
        if (from.roaming) {
            from.roamed.add(new String[] {time, text, to.userId, "False", id});
        }
        if (to.roaming) {
            to.roamed.add(new String[] {time, text, from.userId, "True", id});
        }
    }

    /** 343: C3{80 "12"} switches roaming on; echoed, then NOTIFY 49 SubscribeResult. */
    private void roamingOn(ClientConnection c, Packet p) throws IOException {
        switchRoaming(c, p, true);
    }

    /** 344: switches it off and deletes what was kept; echoed, then NOTIFY 50 UnsubscribeResult. */
    private void roamingOff(ClientConnection c, Packet p) throws IOException {
        switchRoaming(c, p, false);
    }

    private void switchRoaming(ClientConnection c, Packet p, boolean on) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String service = p.tree().get(0xC3, 0x80);
        if (!"12".equals(service)) {
            c.send(Packet.reply(p, 404));
            return;
        }
        synchronized (server.state()) {
            u.roaming = on;
            if (!on) {
                u.roamed.clear();
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(Node.el(0xC2).add(Node.el(0xC3).str(0x80, service)))));
        Node result = Node.el(0xC3).str(0x80, on ? "SubscribeResult" : "UnsubscribeResult")
                .add(Node.el(0xC5).str(0x82, service).str(0x83, "200"));
        c.send(Pushes.notify(c, u, on ? 49 : 50, Node.el(0xC0).add(Node.el(0xC2).add(result))));
    }

    /** 241: C2{89 total, 87 index, 88 size, 8A count, C3{8B time, 8C text, 90 name, 91 peer wrote it, 8D id, 80 peer id, 81 peer URI}...}. */
    private void page(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        Node q = p.tree().find(0xC2);
        State s = server.state();
        Node body = Node.el(0xC2);
        int status = 200;
        synchronized (s) {
            User peer = q == null ? null : s.byId(q.get(0x80));
            if (peer == null && q != null) {
                peer = s.byAddress(q.get(0x81));
            }
            if (u == null || !u.roaming) {
                status = 404;
            } else if (peer == null) {
                status = 400;
            } else {
                List<String[]> all = new ArrayList<String[]>();
                for (String[] m : u.roamed) {
                    if (m[2].equals(peer.userId)) {
                        all.add(m);
                    }
                }
                int index = Node.number(q.get(0x87), 0);
                int size = Node.number(q.get(0x88), 0);
                int from = 0;
                int to = 0;
                if (size > 0) {
                    int first = all.size() % size == 0 ? size : all.size() % size;
                    from = index == 0 ? 0 : first + (index - 1) * size;
                    to = Math.min(all.size(), index == 0 ? first : from + size);
                }
                body.str(0x89, all.size()).str(0x87, index).str(0x88, size).str(0x8A, Math.max(0, to - from));
                SimpleDateFormat gmt = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss", Locale.US);
                gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                for (int i = from; i < to; i++) {
                    String[] m = all.get(i);
                    body.add(Node.el(0xC3).str(0x8B, gmt.format(new Date(Long.parseLong(m[0])))).str(0x8C, m[1])
                            .str(0x90, peer.nickname).str(0x91, m[3]).str(0x8D, m[4]).str(0x80, peer.userId)
                            .str(0x81, peer.uri));
                }
            }
        }
        c.send(Packet.reply(p, status).body(Node.el(0xC0).add(body)));
    }

    /** 242: C2{80 start, 81 end, 82 peer user id, 84 message id} deletes that roamed message. */
    private void delete(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        Node q = p.tree().find(0xC2);
        int status = 404;
        synchronized (server.state()) {
            if (u != null && u.roaming && q != null) {
                for (String[] m : new ArrayList<String[]>(u.roamed)) {
                    if (m[4].equals(q.get(0x84))) {
                        u.roamed.remove(m);
                        status = 200;
                    }
                }
            }
        }
        c.send(Packet.reply(p, status).body(Node.el(0xC0).add(Node.el(0xC2).str(0x85, q == null ? "" : q.get(0x84)))));
    }
}
