/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket requests of the own profile and settings (command 11): the profile,
 * security settings and SMS switch (304), and recommending the app by SMS (347). A request from
 * a connection that is not logged in is answered 401.
 */
final class ProfileArea {
    private final Server server;

    ProfileArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(11, 53, this::update);
        side.on(11, 64, this::recommend);
    }

    /**
     * 304: C0{C2{C3{81 nickname, 82 gender, 83 impresa, 84 birthday (+85 "1"), 86 region, 8C-8E
     * phone, 8F-91 email, 95 security settings, 96 SMS status, 97 "0"}}}, each only when the page
     * sets it. Stored, answered 200 with the stored values under the tags sent, then the own
     * profile (54) goes to the user and, when the name or impresa changed, the presence (59) with
     * them to the buddies online.
     */
    private void update(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node sent = p.tree().find(0xC3);
        if (sent == null) {
            c.send(Packet.reply(p, 400));
            return;
        }
        State s = server.state();
        Node stored = Node.el(0xC3);
        boolean seen = false;
        List<Pushes.Out> profile = new ArrayList<Pushes.Out>();
        synchronized (s) {
            for (String[] t : sent.strings()) {
                int tag = Integer.parseInt(t[0], 16);
                String v = t[1];
                if (tag == 0x81) {
                    u.nickname = v;
                    seen = true;
                } else if (tag == 0x82) {
                    u.gender = v;
                } else if (tag == 0x83) {
                    u.impresa = v;
                    seen = true;
                } else if (tag == 0x84) {
                    u.birthday = v;
                } else if (tag == 0x86) {
                    u.region = v;
                } else if (tag >= 0x8C && tag <= 0x8E) {
                    u.phone = v;
                } else if (tag >= 0x8F && tag <= 0x91) {
                    u.email = v;
                } else if (tag == 0x95) {
                    u.permissions = v;
                } else if (tag == 0x96) {
                    u.smsOnlineStatus = v;
                } else {
                    continue; // 85 and 97 are markers; 80 and 87 no page sends
                }
                stored.str(tag, v);
            }
            Pushes.tell(s, u, 54, Pushes.profile(u), profile);
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(Node.el(0xC2).add(stored))));
        Pushes.send(profile);
        if (seen) {
            Pushes.presenceToWatchers(s, u);
        }
    }

    /**
     * 347: C0{C2{C3{80 mobile, 81 the sender's name}}} (left open). The SMS with the download
     * link is recorded in {@link State#recommendations}; 285 = sent, 404 = not a mobile number,
     * 486 = the sender's daily limit reached (both with C4{82 reason}).
     */
    private void recommend(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node t = p.tree();
        String mobile = t.get(0xC3, 0x80);
        String name = t.get(0xC3, 0x81);
        String today = LocalDate.now().toString();
        int status;
        State s = server.state();
        synchronized (s) {
            int sentToday = 0;
            for (String[] r : s.recommendations) {
                if (r[0].equals(u.userId) && r[3].equals(today)) {
                    sentToday++;
                }
            }
            if (mobile == null || !mobile.trim().matches("1\\d{10}")) {
                status = 404;
            } else if (sentToday >= s.recommendationsPerDay) {
                status = 486;
            } else {
                s.recommendations.add(new String[] {u.userId, mobile.trim(), name == null ? "" : name, today});
                status = 285;
            }
        }
        Packet reply = Packet.reply(p, status);
        if (status != 285) {
            reply.body(Node.el(0xC0).add(Node.el(0xC4).str(0x82, status == 404 ? "no such mobile number" : "daily limit")));
        }
        c.send(reply);
    }
}
