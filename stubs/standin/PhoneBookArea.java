/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.List;

/**
 * Matching the phone book against the service's users (Request 362, command 11 event 119):
 * the app uploads its phone book in batches, C0{C2{86 name, 87 number}...}, and
 * learns which numbers belong to users of the service. The answer lists those numbers only, each as
 * C2{81 number, 82 service number, 83 user id, 84 "1" (has the service), 85 "1" when the user is
 * online} (PacketHandler.handleContactList); the app keeps the rest as plain phone contacts. A connection not logged in gets 401.
 */
final class PhoneBookArea {
    private final Server server;

    PhoneBookArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(11, 119, this::match);
    }

    private void match(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        List<String> numbers = p.tree().values(0x87);
        Node rows = Node.el(0xC0);
        State s = server.state();
        synchronized (s) {
            for (String number : numbers) {
                String n = number.trim();
                User m = s.byMobile(n);
                if (m != null && m.subscribed) {
                    rows.add(Node.el(0xC2).str(0x81, n).str(0x82, m.sid).str(0x83, m.userId).str(0x84, "1")
                            .str(0x85, s.visiblePresence(m) > 0 ? "1" : "0"));
                }
            }
        }
        c.send(Packet.reply(p, 200).body(rows));
        server.log("phone book of " + u + ": " + numbers.size() + " numbers");
    }
}
