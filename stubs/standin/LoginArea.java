/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Socket requests of the session itself: REGISTER (command 9) in its
 * forms pre-login 300, login 301, keep-alive 303 (event 51), logout 307 (attribute 25 "0"), and
 * unsubscribe 306 (command 13, event 144).
 *
 * <p>The pre-login is answered 200 without a challenge: a 401 must carry an RSA signature made
 * with the private key of the public key hard-coded in the client (PacketHandler), which the
 * stand-in doesn't have. So no password is checked; the client then logs in with 301.
 */
final class LoginArea {
    private static final Pattern QUOTED = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Server server;

    LoginArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(9, 0, this::register);
        side.on(9, 51, this::keepAlive);
        side.on(13, 144, this::unsubscribe);
        side.onClose(this::closed);
    }

    private void register(ClientConnection c, Packet p) throws IOException {
        if (p.has(39)) {
            preLogin(c, p);
        } else if ("0".equals(p.get(25))) {
            logout(c, p);
        } else if (p.has(16)) {
            login(c, p);
        } else {
            c.send(Packet.reply(p, 400));
        }
    }

    /** 300: names the user in attribute 26 ({@code <mobile>;id-type=mobile} or the sid). */
    private void preLogin(ClientConnection c, Packet p) throws IOException {
        State s = server.state();
        int status;
        synchronized (s) {
            User u = s.byAddress(p.get(26));
            c.announced = u;
            status = u == null || !u.subscribed ? 404 : 200;
        }
        c.send(Packet.reply(p, status));
    }

    /**
     * 301: attribute 16 "Digest algorithm=..., response=..." (password login) or
     * "CMWAP ssic=..." (one-click login); a second 16 "<picture id>,response="<code>",chid=..."
     * carries a verification code. Reply 200 with 26 = sid, 25 = keep-alive interval and, in
     * C0/D2/94, the ssic encrypted (the client stores what it decrypts there as its credential,
     * see PacketHandler.handleLoginResponse); then the pushes 54, 56, 59, 83.
     */
    private void login(ClientConnection c, Packet p) throws IOException {
        String ssic = null;
        String verify = null;
        for (String a : p.getAll(16)) {
            if (a.startsWith("CMWAP")) {
                ssic = quoted(a, "ssic");
            } else if (!a.startsWith("Digest")) {
                verify = a;
            }
        }
        Node body = p.tree();
        String presence = body.get(0xC9, 0x83);
        String clientType = body.get(0xC2, 0x80);

        State s = server.state();
        User u;
        ClientConnection old = null;
        User previous = null;
        int status = 200;
        synchronized (s) {
            u = ssic != null ? s.bySsic(ssic) : null;
            if (u == null) {
                u = s.byAddress(p.get(26));
            }
            if (u == null) {
                u = c.announced;
            }
            if (u == null || !u.subscribed) {
                status = 404;
            } else if (u.verifyCodeRequired) {
                if (verify == null) {
                    status = 421;
                } else {
                    int comma = verify.indexOf(',');
                    String id = comma > 0 ? verify.substring(0, comma).trim() : null;
                    status = s.checkVerifyCode(id, quoted(verify, "response")) ? 200 : 420;
                }
            }
            if (status == 200) {
                if (c.user != null && c.user != u) {
                    previous = c.user;
                    goOffline(previous);
                }
                if (u.connection != null && u.connection != c) {
                    old = u.connection;
                    old.user = null;
                }
                u.connection = c;
                c.user = u;
                u.presence = parsePresence(presence);
                u.clientType = clientType == null ? "" : clientType;
            }
        }
        if (status != 200) {
            c.send(Packet.reply(p, status));
            return;
        }
        if (old != null) {
            // the first login ends: NOTIFY 52 "deregistered" (the client says it was logged in elsewhere)
            old.trySend(Pushes.notify(old, u, 52, Pushes.deregistered("deregistered")));
        }
        Packet ok = Packet.reply(p, 200)
                .add(26, u.sid)
                .add(25, String.valueOf(s.keepAliveSeconds))
                .body(Node.el(0xC0).add(Node.el(0xD2).str(0x94, AesCbc.encrypt(u.ssic))));
        c.send(ok);
        server.log("logged in " + u + " presence " + u.presence);

        List<Packet> pushes = new ArrayList<Packet>();
        synchronized (s) {
            pushes.add(Pushes.notify(c, u, 54, Pushes.profile(u)));
            for (Node chunk : Pushes.contactList(s, u)) {
                pushes.add(Pushes.notify(c, u, 56, chunk));
            }
            List<User> buddies = s.buddiesOf(u);
            if (!buddies.isEmpty()) {
                pushes.add(Pushes.notify(c, u, 59, Pushes.presences(s, buddies)));
            }
            pushes.add(Pushes.notify(c, u, 83, Pushes.groupList(s, u)));
        }
        for (Packet push : pushes) {
            c.send(push);
        }
        Pushes.presenceToWatchers(s, u);
        if (previous != null) {
            Pushes.presenceToWatchers(s, previous);
        }
        server.sockets().loggedIn(c);
    }

    /** The presence value of the login body: "-1" (hidden login) and "0" hide, empty means online. */
    private static int parsePresence(String v) {
        try {
            int n = Integer.parseInt(v.trim());
            return n < 0 ? 0 : n;
        } catch (RuntimeException e) {
            return 400;
        }
    }

    /** 303: keep-alive of a logged-in connection; 200 with the interval (25), else 401. */
    private void keepAlive(ClientConnection c, Packet p) throws IOException {
        if (c.user(p) == null) {
            return;
        }
        c.send(Packet.reply(p, 200).add(25, String.valueOf(server.state().keepAliveSeconds)));
    }

    /** 307: logout. The user goes offline; the client closes the socket itself. */
    private void logout(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        c.send(Packet.reply(p, 200));
        if (u != null) {
            leave(c, u);
        }
    }

    /** 306: unsubscribe from the service: the account stays but needs registering again. */
    private void unsubscribe(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        synchronized (server.state()) {
            u.subscribed = false;
        }
        c.send(Packet.reply(p, 200));
        leave(c, u);
        server.log("unsubscribed " + u);
    }

    private void closed(ClientConnection c) {
        User u = c.user();
        if (u != null) {
            leave(c, u);
        }
    }

    /** Ends the login of u on c (if it is still there) and tells u's watchers. */
    private void leave(ClientConnection c, User u) {
        boolean changed;
        synchronized (server.state()) {
            changed = u.connection == c;
            if (changed) {
                u.connection = null;
            }
            if (c.user == u) {
                c.user = null;
            }
        }
        if (changed) {
            Pushes.presenceToWatchers(server.state(), u);
        }
    }

    /** Takes u offline wherever it is logged in (caller holds the State lock). */
    private static void goOffline(User u) {
        if (u.connection != null) {
            u.connection.user = null;
            u.connection = null;
        }
    }

    private static String quoted(String s, String name) {
        Matcher m = QUOTED.matcher(s);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2);
            }
        }
        return null;
    }
}
