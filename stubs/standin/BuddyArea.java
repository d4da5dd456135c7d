/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;

/**
 * Socket requests of the buddy list (command 11, gaps/net.md C.2): presence (310).
 * Every answer is built from the request and the state; a request from a connection that is not
 * logged in is answered 401.
 */
final class BuddyArea {
    private final Server server;

    BuddyArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(11, 55, this::presence);
    }

    /** 310: C2{C3{80 presence}} (400 online, 0 hidden, 600 busy, 100 away); echoed, then pushed to the watchers. */
    private void presence(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        if (u == null) {
            c.send(Packet.reply(p, 401));
            return;
        }
        String value = p.tree().get(0xC3, 0x80);
        int presence;
        try {
            presence = Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            c.send(Packet.reply(p, 400));
            return;
        }
        synchronized (server.state()) {
            u.presence = presence < 0 ? 0 : presence;
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(Node.el(0xC2).add(Node.el(0xC3).str(0x80, value.trim())))));
        Pushes.presenceToWatchers(server.state(), u);
    }
}
