/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builders of the server-initiated NOTIFY packets (command 3, event in attribute 24), all computed from the state. Tag bytes are those PacketHandler looks up in the (3, event)
 * tag space. Call the body builders while holding the State lock; send afterwards.
 */
public final class Pushes {
    /** Largest body put into one contact-list chunk (a frame holds at most 65535 bytes). */
    static final int CHUNK_LIMIT = 48000;

    private Pushes() {
    }

    /** A NOTIFY of the given event to the user logged in on c. */
    public static Packet notify(ClientConnection c, User to, int event, Node body) {
        Packet p = c.newRequest(3, event, to.uri);
        p.add(26, to.uri);
        return p.body(body);
    }

    /** Event 52: the session ends ("deregistered": logged in elsewhere; "unsubscribed"). */
    public static Node deregistered(String reason) {
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, reason));
    }

    /**
     * Event 54, own profile (PacketHandler.handleSimpleNotify, C5 → ResponseHandler2
     * .updateSelfProfile): 83 nickname, 84 impresa, 85 mobile, 86 URI (must hold '@' and a later
     * ';'), 89 gender, 8A phone, 8B birthday (sent only when set: the profile page can't read an
     * empty one), 92 user id, 97 e-mail, A0 security settings "k=v;..." (sent only when set: an
     * empty one fails the client's split), A1 SMS status.
     */
    public static Node profile(User u) {
        Node c5 = Node.el(0xC5)
                .str(0x83, u.nickname)
                .str(0x84, u.impresa)
                .str(0x85, u.mobile)
                .str(0x86, u.uri)
                .str(0x89, u.gender.length() == 0 ? null : u.gender)
                .str(0x8A, u.phone)
                .str(0x8B, u.birthday.length() == 0 ? null : u.birthday)
                .str(0x92, u.userId)
                .str(0x97, u.email)
                .str(0xA0, u.permissions.length() == 0 ? null : u.permissions)
                .str(0xA1, u.smsOnlineStatus);
        return Node.el(0xC0).add(c5);
    }

    /**
     * Event 56, the contact list (PacketHandler.handleGetStatus), split into chunks:
     * C4{81 version, 8E chunk, 8F chunks}; first chunk C5{C6{82 list id, 83 name}...};
     * C7{C8{84 user id, 85 uri, 86 local name, 87 list ids, 89 relation, 8B permission}...} (a
     * number without the service with a "tel:" URI);
     * last chunk C9{CA{84 user id, 85 uri}...} (strangers: who asked to be a buddy and waits for
     * the answer) and CB{CC{84 user id, 85 name}...} (blacklist).
     */
    public static List<Node> contactList(State s, User u) {
        List<Node> rows = new ArrayList<Node>();
        for (User.Relation r : u.relations.values()) {
            User peer = s.byId(r.peerId);
            if (peer == null || u.blacklist.containsKey(r.peerId)) {
                continue;
            }
            rows.add(Node.el(0xC8)
                    .str(0x84, peer.userId)
                    .str(0x85, contactUri(peer))
                    .str(0x86, r.localName)
                    .str(0x87, r.listIds)
                    .str(0x89, r.state)
                    .str(0x8B, r.permission.length() == 0 ? null : r.permission));
        }
        List<List<Node>> chunks = new ArrayList<List<Node>>();
        List<Node> chunk = new ArrayList<Node>();
        int size = 0;
        for (Node row : rows) {
            int n = row.encode().length;
            if (size + n > CHUNK_LIMIT && !chunk.isEmpty()) {
                chunks.add(chunk);
                chunk = new ArrayList<Node>();
                size = 0;
            }
            chunk.add(row);
            size += n;
        }
        chunks.add(chunk);

        List<Node> out = new ArrayList<Node>();
        String version = String.valueOf(u.contactVersion);
        for (int i = 0; i < chunks.size(); i++) {
            Node root = Node.el(0xC0).add(Node.el(0xC4)
                    .str(0x81, version)
                    .str(0x8E, i + 1)
                    .str(0x8F, chunks.size()));
            if (i == 0) {
                Node lists = Node.el(0xC5);
                for (User.BuddyList l : u.buddyLists) {
                    lists.add(Node.el(0xC6).str(0x82, l.id).str(0x83, l.name));
                }
                root.add(lists);
            }
            Node buddies = Node.el(0xC7);
            for (Node row : chunks.get(i)) {
                buddies.add(row);
            }
            root.add(buddies);
            Node strangers = Node.el(0xC9);
            for (String[] q : i == chunks.size() - 1 ? u.buddyRequests : new ArrayList<String[]>()) {
                User w = s.byId(q[0]);
                if (w != null && !u.relations.containsKey(w.userId) && !u.blacklist.containsKey(w.userId)) {
                    strangers.add(Node.el(0xCA).str(0x84, w.userId).str(0x85, contactUri(w)));
                }
            }
            if (!strangers.children().isEmpty()) {
                root.add(strangers);
            }
            if (i == chunks.size() - 1 && !u.blacklist.isEmpty()) {
                Node black = Node.el(0xCB);
                for (java.util.Map.Entry<String, String> e : u.blacklist.entrySet()) {
                    black.add(Node.el(0xCC).str(0x84, e.getKey()).str(0x85, e.getValue()));
                }
                root.add(black);
            }
            out.add(root);
        }
        return out;
    }

    /**
     * Event 59, presence of the given users (PacketHandler.handlePresenceChanged):
     * C3{80 "PresenceChanged"}, C4{C5{81 user id, C6{83 nickname, 84 uri, 85 impresa},
     * C7{91 presence, 93 client}}...}.
     */
    public static Node presences(State s, Collection<User> about) {
        Node list = Node.el(0xC4);
        for (User b : about) {
            int presence = s.visiblePresence(b);
            list.add(Node.el(0xC5)
                    .str(0x81, b.userId)
                    .add(Node.el(0xC6).str(0x83, b.nickname).str(0x84, contactUri(b)).str(0x85, b.impresa)
                            .str(0x87, b.subscribed ? "1" : "0"))
                    .add(Node.el(0xC7).str(0x91, presence).str(0x93, presence > 0 ? clientId(b.clientType) : null)));
        }
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, "PresenceChanged")).add(list);
    }

    /**
     * Event 83, the user's groups (PacketHandler.handleGroupListNotify): C4{81 version, C5{82 group
     * URI, 83 what the user is to it: 1 owner, 3 member, 4 asking to join, 5 refused}...}. The
     * version follows the list, so the client replaces (or, empty, clears) what it kept.
     */
    public static Node groupList(State s, User u) {
        Node list = Node.el(0xC4);
        StringBuilder all = new StringBuilder();
        synchronized (s) {
            for (ChatGroup g : s.groupsOf(u)) {
                int kind = g.kindOf(u.mobile);
                list.add(Node.el(0xC5).str(0x82, g.uri).str(0x83, kind));
                all.append(g.uri).append('=').append(kind).append(';');
            }
        }
        return Node.el(0xC0).add(list.str(0x81, "g" + Integer.toHexString(all.toString().hashCode())));
    }

    /** How others address a user: the SIP URI, or "tel:<mobile>" for a number without the service. */
    public static String contactUri(User u) {
        return u.subscribed ? u.uri : "tel:" + u.mobile;
    }

    /** The client id the client reads from presence (JTME = Java phone client). */
    static String clientId(String clientType) {
        if ("J2ME".equalsIgnoreCase(clientType)) {
            return "JTME";
        }
        if ("Android".equalsIgnoreCase(clientType)) {
            return "ANDR";
        }
        return clientType == null || clientType.length() == 0 ? null : clientType;
    }

    /** Sends the user's current presence to every online user who has it as a confirmed buddy. */
    public static void presenceToWatchers(State s, User u) {
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            Node body = presences(s, Collections.singletonList(u));
            for (User w : s.onlineWatchers(u)) {
                tell(s, w, 59, body, out);
            }
        }
        send(out);
    }

    /** A packet (a NOTIFY, a message) to send once the State lock is let go. */
    static final class Out {
        final ClientConnection conn;
        final Packet packet;

        Out(ClientConnection conn, Packet packet) {
            this.conn = conn;
            this.packet = packet;
        }
    }

    /** Queues a NOTIFY of the event for the user when online; false when not. Holds the State lock. */
    static boolean tell(State s, User to, int event, Node body, List<Out> out) {
        ClientConnection conn = to == null ? null : s.connectionOf(to);
        if (conn == null) {
            return false;
        }
        out.add(new Out(conn, notify(conn, to, event, body)));
        return true;
    }

    /** Sends what was queued, once the State lock is let go. */
    static void send(List<Out> out) {
        for (Out o : out) {
            if (o.conn != null) {
                o.conn.trySend(o.packet);
            }
        }
    }
}
