/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import standin.Pushes.Out;

/**
 * Chats between users: the stand-in relays.
 *
 * <ul>
 * <li>INVITE (command 5, Request 321): the caller's call id becomes the caller's leg of a
 * conversation (a {@link State.Dialog} under a server call id, its participants the members' URIs).
 * Every invitee who is online gets an INVITE on a leg of its own (server call id) and joins; the
 * members already in it hear NOTIFY 72 "UserEntered" with the newcomer's URI. An invitee who is
 * offline or unknown is answered to the caller with 72 "UserFailed" (the app then sends the text as
 * an SMS, 318).</li>
 * <li>MESSAGE (command 6, no event, Request 317): relayed to the other members of the caller's
 * conversation on their legs; with no conversation, to the URI in attribute 29. A member who is
 * offline gets the message queued ({@link User#offlineQueue}), delivered when that user logs in.</li>
 * <li>SMS (6/74 Request 318, 6/76 Request 319): to a user with an account (buddy URI or
 * {@code tel:} number) it arrives as a message, or waits in the queue; a number without an account
 * is answered 404 (the app shows "the receiver doesn't exist").</li>
 * <li>BYE (command 2, Request 315): the caller leaves; with one member left, that member hears 72
 * "Bye" (its chat ends and the next send invites again), else 72 "UserLeft". A connection that
 * ends leaves its conversations the same way.</li>
 * <li>At login: the queued messages, and, after a registration, a welcome system message (MESSAGE
 * event 81) with a link.</li>
 * </ul>
 */
final class ChatArea {
    /** The service's short number, sender of the SMS the service itself sends (the config's service-no). */
    static final String SERVICE_NUMBER = "12520";

    private final Server server;
    private final AtomicInteger cseq = new AtomicInteger();
    /** Legs by owner user id and call id: the conversation a member's call id belongs to. */
    private final Map<String, Leg> legs = new HashMap<String, Leg>();

    /** One member's side of a conversation: the call id it knows the conversation by. */
    private static final class Leg {
        final User user;
        final ClientConnection conn;
        final long callId;
        final State.Dialog dialog;

        Leg(User user, ClientConnection conn, long callId, State.Dialog dialog) {
            this.user = user;
            this.conn = conn;
            this.callId = callId;
            this.dialog = dialog;
        }
    }

    ChatArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(5, 0, this::invite);
        side.on(6, 0, this::message);
        side.on(6, 74, this::sms);
        side.on(6, 76, this::sms);
        side.on(2, 0, this::bye);
        side.onWhen(11, 105, p -> "UpgradeRemind".equals(p.tree().get(0xC3, 0x80)), this::upgradeRemind);
        side.onClose(this::closed);
        side.onLogin(this::loggedIn);
    }

    // ---------------------------------------------------------------- handlers

    /** 321: "s=session\r\nm=message\r\na=user:<uri>\r\n..." names the invitees. */
    private void invite(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        List<String> targets = new ArrayList<String>();
        String sdp = p.tree().name;
        for (String line : (sdp == null ? "" : sdp).split("\r\n")) {
            if (line.startsWith("a=user:")) {
                targets.add(line.substring(7).trim());
            }
        }
        c.send(Packet.reply(p, 200));
        if (targets.isEmpty()) {
            return; // 243 rings a chat's call id with no SDP when the history roaming changes: nothing to relay
        }
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        synchronized (s) {
            Leg own = legs.get(key(u, p.callId()));
            State.Dialog d = (own == null ? open(u, c, p.callId()) : own).dialog;
            List<User> newcomers = new ArrayList<User>();
            for (String t : targets) {
                User tu = s.byAddress(t);
                if (tu == u || tu != null && (d.participants.contains(tu.uri) || newcomers.contains(tu))) {
                    continue;
                }
                if (tu == null || !s.isOnline(tu)) {
                    out.add(notify72(leg(d, u), "UserFailed", t));
                    continue;
                }
                newcomers.add(tu);
            }
            join(s, d, u, newcomers, out);
        }
        Pushes.send(out);
    }

    /** 317: text in the body, the peer in 29; the call id names the caller's conversation. */
    private void message(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String text = p.tree().name;
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        int status = 200;
        synchronized (s) {
            Leg own = legs.get(key(u, p.callId()));
            if (own == null) {
                User tu = s.byAddress(p.get(29));
                if (tu == null || tu == u) {
                    status = 404;
                } else if (!s.isOnline(tu)) {
                    HistoryArea.keep(u, tu, text);
                    queue(u.uri, tu, text);
                } else {
                    own = open(u, c, p.callId());
                    join(s, own.dialog, u, java.util.Collections.singletonList(tu), out);
                }
            }
            if (own != null) {
                for (String uri : own.dialog.participants) {
                    User m = s.byUri(uri);
                    if (m == null || m == u) {
                        continue;
                    }
                    HistoryArea.keep(u, m, text);
                    Leg l = leg(own.dialog, m);
                    if (l != null && s.connectionOf(m) == l.conn) {
                        out.add(new Out(l.conn, messageTo(l.callId, u.uri, m.uri, text)));
                    } else {
                        queue(u.uri, m, text);
                    }
                }
            }
        }
        c.send(Packet.reply(p, status));
        Pushes.send(out);
    }

    /**
     * 318 (event 74, answered in event 75's tag space) and 319 (event 76, echoing 29): to a user the
     * target (a URI or tel:number) names, as a message; 404 for a number without an account.
     */
    private void sms(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        String target = p.get(29);
        String text = p.tree().name;
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        int status = 200;
        synchronized (s) {
            User tu = s.byAddress(target);
            if (u == null) {
                status = 401;
            } else if (tu == null || !tu.subscribed) {
                status = 404;
            } else {
                HistoryArea.keep(u, tu, text);
                deliver(s, u.uri, tu, text, out);
            }
        }
        int event = p.event() == 74 ? 75 : p.event();
        Packet r = new Packet();
        r.response = true;
        r.status = status;
        r.cmd = p.cmd;
        r.add(20, p.get(20)).add(19, p.get(19)).addEvent(event);
        if (p.event() == 76 && target != null) {
            r.add(29, target);
        }
        String reason = status == 404 ? "短信的接受者不存在。" : "";
        c.send(r.body(Node.el(0xC0).add(Node.el(0xC2).str(0x80, reason))));
        Pushes.send(out);
    }

    /** 315: the caller leaves the conversation its call id (or the peer in 29) names. */
    private void bye(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        synchronized (s) {
            Leg own = u == null ? null : legs.get(key(u, p.callId()));
            if (own == null && u != null) {
                User peer = s.byAddress(p.get(29));
                for (Leg l : legs.values()) {
                    if (l.user == u && peer != null && l.dialog.participants.contains(peer.uri)
                            && l.dialog.participants.size() == 2) {
                        own = l;
                    }
                }
            }
            if (own != null) {
                leave(own, out);
            }
        }
        c.send(Packet.reply(p, 200));
        Pushes.send(out);
    }

    /**
     * 361 "UpgradeRemind": C0{C2{C3{80 type, 81 mobile, 82 text, 85 download address}}}. The text
     * and the address go by SMS to the number; answered 286 (sent) or 404 (no such number).
     */
    private void upgradeRemind(ClientConnection c, Packet p) throws IOException {
        Node c3 = p.tree().find(0xC3);
        boolean sent = smsFromService(c, c3.get(0x81), c3.get(0x82) + " " + c3.get(0x85));
        c.send(Packet.reply(p, sent ? 286 : 404));
    }

    /**
     * An SMS the service sends to a number (for the logged-in user of c): a user with that number
     * gets it as a MESSAGE from the service number, now or at the next login. False when no user
     * has the number or nobody is logged in on c. Takes the State lock itself.
     */
    boolean smsFromService(ClientConnection c, String mobile, String text) {
        State s = server.state();
        User to;
        synchronized (s) {
            to = c.user == null ? null : s.byMobile(mobile);
        }
        if (to == null) {
            return false;
        }
        deliver("sip:" + SERVICE_NUMBER + "@" + s.domain, to, text);
        return true;
    }

    /** An SMS from one user to another: a MESSAGE from the sender's URI, or queued until the receiver logs in. */
    void deliverSms(User from, User to, String text) {
        synchronized (server.state()) {
            HistoryArea.keep(from, to, text);
        }
        deliver(from.uri, to, text);
    }

    private void deliver(String fromUri, User to, String text) {
        List<Out> out = new ArrayList<Out>();
        synchronized (server.state()) {
            deliver(server.state(), fromUri, to, text, out);
        }
        Pushes.send(out);
    }

    /**
     * A MESSAGE to a user on a call id of its own: at once when online (added to out, to send once
     * the State lock is let go), else queued until the user logs in. Holds the State lock.
     */
    private void deliver(State s, String fromUri, User to, String text, List<Out> out) {
        if (s.isOnline(to)) {
            out.add(new Out(s.connectionOf(to), messageTo(server.sockets().nextCallId(), fromUri, to.uri, text)));
        } else {
            queue(fromUri, to, text);
        }
    }

    /** A connection ended: its user leaves every conversation it was in there. */
    private void closed(ClientConnection c) {
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        synchronized (s) {
            for (Leg l : new ArrayList<Leg>(legs.values())) {
                if (l.conn == c) {
                    leave(l, out);
                }
            }
        }
        Pushes.send(out);
    }

    /** After a login: the messages that waited, then a welcome after a registration. */
    private void loggedIn(ClientConnection c) {
        List<Out> out = new ArrayList<Out>();
        State s = server.state();
        synchronized (s) {
            User u = c.user;
            if (u == null) {
                return;
            }
            for (State.QueuedMessage m : u.offlineQueue) {
                out.add(new Out(c, messageTo(server.sockets().nextCallId(), m.fromUri, u.uri, m.text)));
            }
            u.offlineQueue.clear();
            if (u.welcomePending) {
                u.welcomePending = false;
                out.add(new Out(c, systemMessage(u, "欢迎使用！您的号码" + u.mobile + "已开通服务，服务号为" + u.sid + "。",
                        "http://" + "127.0.0.1:" + server.getHttpPort() + "/wap/?sid=" + u.sid)));
            }
        }
        Pushes.send(out);
    }

    // ---------------------------------------------------------------- conversations

    /**
     * Puts the newcomers into d (invited by u) and collects their INVITEs (listing every member,
     * so more than two makes it a multi-person chat) and the "UserEntered" notices: the members
     * hear of each newcomer, each newcomer of every member but the inviter (its INVITE names him).
     */
    private void join(State s, State.Dialog d, User u, List<User> newcomers, List<Out> out) {
        List<String> before = new ArrayList<String>(d.participants);
        for (User tu : newcomers) {
            bind(tu, s.connectionOf(tu), server.sockets().nextCallId(), d);
            d.participants.add(tu.uri);
        }
        StringBuilder sdp = new StringBuilder("s=session\r\nm=message\r\n");
        for (String uri : d.participants) {
            if (!uri.equals(u.uri)) {
                sdp.append("a=user:").append(uri).append("\r\n");
            }
        }
        for (User tu : newcomers) {
            Leg l = leg(d, tu);
            Packet inv = Packet.request(5, tu.uri).add(20, String.valueOf(l.callId))
                    .add(19, String.valueOf(cseq.incrementAndGet())).add(26, u.uri).add(36, tu.uri);
            out.add(new Out(l.conn, inv.body(Packet.raw(sdp.toString()))));
        }
        for (String uri : d.participants) {
            User m = s.byUri(uri);
            Leg ml = m == null ? null : leg(d, m);
            for (User tu : newcomers) {
                if (ml == null || m == tu) {
                    continue;
                }
                if (before.contains(uri)) {
                    out.add(notify72(ml, "UserEntered", tu.uri));
                }
                if (m != u) {
                    out.add(notify72(leg(d, tu), "UserEntered", m.uri));
                }
            }
        }
    }

    /** A new conversation with u in it, on u's call id: u's leg of it. */
    private Leg open(User u, ClientConnection c, long callId) {
        State.Dialog d = new State.Dialog();
        d.participants.add(u.uri);
        return bind(u, c, callId, d);
    }

    private Leg bind(User u, ClientConnection conn, long callId, State.Dialog d) {
        Leg l = new Leg(u, conn, callId, d);
        legs.put(key(u, callId), l);
        return l;
    }

    /** The leg of a member in d, or null. */
    private Leg leg(State.Dialog d, User u) {
        for (Leg l : legs.values()) {
            if (l.dialog == d && l.user == u) {
                return l;
            }
        }
        return null;
    }

    private void leave(Leg own, List<Out> out) {
        legs.remove(key(own.user, own.callId));
        State.Dialog d = own.dialog;
        d.participants.remove(own.user.uri);
        List<Leg> rest = new ArrayList<Leg>();
        for (Leg l : legs.values()) {
            if (l.dialog == d) {
                rest.add(l);
            }
        }
        for (Leg l : rest) {
            out.add(notify72(l, rest.size() == 1 ? "Bye" : "UserLeft", own.user.uri));
        }
        if (rest.size() <= 1) {
            for (Leg l : rest) {
                legs.remove(key(l.user, l.callId));
            }
        }
    }

    private void queue(String fromUri, User to, String text) {
        to.offlineQueue.add(new State.QueuedMessage(fromUri, text));
        server.log("queued for " + to + ": " + text);
    }

    private static String key(User u, long callId) {
        return u.userId + "/" + callId;
    }

    // ---------------------------------------------------------------- packets

    /** NOTIFY 72 on a member's leg: C0{C3{80 event, C4{81 uri}}} (for "Bye" no URI). */
    private Out notify72(Leg l, String event, String uri) {
        Node c3 = Node.el(0xC3).str(0x80, event);
        if (!"Bye".equals(event)) {
            c3.add(Node.el(0xC4).str(0x81, uri));
        }
        Packet p = Packet.request(3, l.user.uri).add(20, String.valueOf(l.callId))
                .add(19, String.valueOf(cseq.incrementAndGet())).addEvent(72).add(26, l.user.uri);
        return new Out(l.conn, p.body(Node.el(0xC0).add(c3)));
    }

    /** MESSAGE: 26 sender, 36 receiver, 22 text/plain, the text as the body's raw string. */
    private Packet messageTo(long callId, String fromUri, String toUri, String text) {
        Packet p = Packet.request(6, toUri).add(20, String.valueOf(callId))
                .add(19, String.valueOf(cseq.incrementAndGet())).add(26, fromUri).add(36, toUri)
                .add(22, "text/plain");
        return p.body(Packet.raw(text == null ? "" : text));
    }

    /**
     * MESSAGE event 81, a system notice: 37 its id (digits: the app files the notice under it, else
     * under the clock's time, which the upgrade notice's check can mistake), C0{C4{83 text/plain,
     * raw text}, C5{raw link}}.
     */
    private Packet systemMessage(User to, String text, String link) {
        String id = String.valueOf(server.sockets().nextCallId());
        Packet p = Packet.request(6, to.uri).add(20, id).add(37, id)
                .add(19, String.valueOf(cseq.incrementAndGet())).addEvent(81).add(17, "text/html");
        return p.body(Node.el(0xC0).add(Node.el(0xC4).str(0x83, "text/plain").raw(text))
                .add(Node.el(0xC5).raw(link)));
    }
}
