/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import standin.Pushes.Out;

/**
 * Socket requests of the buddy list (command 11): presence (310), a buddy's
 * profile (313), remark name, permission and buddy lists of a buddy (214), adding buddies (209)
 * with the buddy request it sends (NOTIFY 66, kept until the other user logs in; the asker is
 * listed to that user as a stranger meanwhile) and its answer (329, back to the asking user as
 * NOTIFY 54; adding someone who asked first is the same as accepting), deleting (213, 328), the
 * blacklist (326, 322), the buddy lists themselves (323, 324, 325) and the invitation to open the
 * service (334). Every answer is built from the request and the state; a request from a
 * connection that is not logged in is answered 401.
 */
final class BuddyArea {
    private final Server server;

    BuddyArea(Server server) {
        this.server = server;
    }

    void register(SocketSide side) {
        side.on(11, 55, this::presence);
        side.on(11, 57, this::profile);
        side.on(11, 58, this::setBuddy);
        side.on(11, 65, this::addBuddies);
        side.on(11, 68, this::answer);
        side.on(11, 67, this::delete);
        side.on(11, 69, this::delete);
        side.on(11, 70, this::blacklist);
        side.on(11, 71, this::unblacklist);
        side.on(11, 60, this::createList);
        side.on(11, 61, this::deleteList);
        side.on(11, 62, this::renameList);
        side.on(11, 63, this::invite);
        side.onLogin(this::loggedIn);
    }

    private static Packet ok(Packet p, Node body) {
        return Packet.reply(p, 200).body(Node.el(0xC0).add(body));
    }

    /** 310: C2{C3{80 presence}} (400 online, 0 hidden, 600 busy, 100 away); echoed, then pushed to the watchers. */
    private void presence(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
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
        c.send(ok(p, Node.el(0xC2).add(Node.el(0xC3).str(0x80, value.trim()))));
        Pushes.presenceToWatchers(server.state(), u);
    }

    /**
     * 313: C2{80 user id | 82 URI}. Answered C2{80 id, 81 domain, 82 URI, 83 service number, 84
     * impresa, 85 mobile, 86 nickname, 88 gender, 89 phone} (ResponseHandler2.loadContactInfo);
     * mobile and phone only where that user lets the asker see them (214 permission, else the
     * user's own settings; the mobile is hidden by default). 404 for nobody.
     */
    private void profile(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node q = p.tree().find(0xC2);
        State s = server.state();
        Node d;
        synchronized (s) {
            User x = q == null ? null : q.get(0x80) != null ? s.byId(q.get(0x80)) : s.byAddress(q.get(0x82));
            if (x == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            User.Relation shown = x.relations.get(u.userId);
            d = Node.el(0xC2)
                    .str(0x80, x.userId)
                    .str(0x81, s.domain)
                    .str(0x82, Pushes.contactUri(x))
                    .str(0x83, x.subscribed ? x.sid : null)
                    .str(0x84, x.impresa)
                    .str(0x85, x == u || may(x, shown, "identity") ? x.mobile : null)
                    .str(0x86, x.nickname)
                    .str(0x88, x.gender.matches("[012]") ? x.gender : null)
                    .str(0x89, x == u || may(x, shown, "phone") ? x.phone : null);
        }
        c.send(ok(p, d));
    }

    /** Whether x lets the holder of relation r see this item: r's permission, else x's settings (never the mobile). */
    private static boolean may(User x, User.Relation r, String key) {
        String v = r == null ? null : User.value(r.permission, key);
        if (v == null && !"identity".equals(key)) {
            v = x.permission(key);
        }
        return "1".equals(v);
    }

    /**
     * 214: C3{80 user id, [81 remark name], [83 portrait version], [84 permission], [85 buddy list
     * ids ";"]}: stored on the user's side of that contact; answered C3{80, 81, 83, 84, 85} with
     * what is stored (ResponseHandler2.updateBuddyEntry). 404 for no such contact, 400 for an
     * unknown buddy list.
     */
    private void setBuddy(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node q = p.tree().find(0xC3);
        String id = q == null ? null : q.get(0x80);
        Node d;
        synchronized (server.state()) {
            User.Relation r = id == null ? null : u.relations.get(id);
            if (r == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            String lists = q.get(0x85);
            if (lists != null && (lists = listIds(u, lists, null)) == null) {
                c.send(Packet.reply(p, 400));
                return;
            }
            if (q.get(0x81) != null) {
                r.localName = q.get(0x81);
            }
            if (q.get(0x84) != null) {
                r.permission = q.get(0x84);
            }
            if (lists != null) {
                r.listIds = lists;
            }
            u.contactVersion++;
            d = Node.el(0xC3).str(0x80, id).str(0x81, r.localName).str(0x83, q.get(0x83))
                    .str(0x84, r.permission.length() == 0 ? null : r.permission).str(0x85, r.listIds);
        }
        c.send(ok(p, d));
    }

    /**
     * The ids of ";"-separated list ids that are all this user's buddy lists, without repeats, or
     * null when one is not; an empty text gives fallback (null = keep empty).
     */
    private static String listIds(User u, String ids, String fallback) {
        StringBuilder out = new StringBuilder();
        for (String id : ids.split(";")) {
            id = id.trim();
            if (id.length() == 0 || (";" + out + ";").contains(";" + id + ";")) {
                continue;
            }
            if (list(u, id) == null) {
                return null;
            }
            out.append(out.length() == 0 ? "" : ";").append(id);
        }
        return out.length() == 0 && fallback != null ? fallback : out.toString();
    }

    /** The valid list ids of ids, else (none given, or one unknown) the user's first list. */
    private static String listsOrFirst(User u, String ids) {
        String first = u.buddyLists.isEmpty() ? "" : String.valueOf(u.buddyLists.get(0).id);
        String lists = listIds(u, ids == null ? "" : ids, first);
        return lists == null ? first : lists;
    }

    private static User.BuddyList list(User u, String id) {
        for (User.BuddyList l : u.buddyLists) {
            if (String.valueOf(l.id).equals(id)) {
                return l;
            }
        }
        return null;
    }

    /**
     * 209: rows C4{80 "tel:<mobile>" or "sip:<service number>", [82 buddy list id], [84 the
     * asker's name], [81 remark name]} (the client leaves the rows open). Answered
     * C2{88 version, C3{C4{89 id, 80 URI, 81 name, 82 list ids, 8C relation, 8A row status}...}}
     * (ResponseHandler2.dispatchResult). Row status 200: asked, relation "0" (the other user gets
     * NOTIFY 66 and lists the asker as a stranger now, or gets the request at its next login); a
     * number without the service becomes a mobile contact at once ("1", with its presence, 59)
     * and its request waits for it to register; someone who asked this user first, or who accepts
     * all ("buddy=1" in its settings), is confirmed at once ("1"). Else 400 malformed or the user
     * itself, 404 no such service number, 521 already a buddy (with 8C), 403 refused by that user
     * (its blacklist, or "buddy=0").
     */
    private void addBuddies(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] t : p.tree().strings()) {
            if ("80".equals(t[0])) {
                rows.add(new String[] {t[1], null, null, null});
            } else if (!rows.isEmpty()) {
                String[] row = rows.get(rows.size() - 1);
                int at = "82".equals(t[0]) ? 1 : "84".equals(t[0]) ? 2 : "81".equals(t[0]) ? 3 : -1;
                if (at > 0) {
                    row[at] = t[1];
                }
            }
        }
        State s = server.state();
        Node out = Node.el(0xC3);
        List<User> asked = new ArrayList<User>();
        List<User> confirmed = new ArrayList<User>();
        List<User> mobiles = new ArrayList<User>();
        List<User> mutual = new ArrayList<User>();
        synchronized (s) {
            for (String[] row : rows) {
                String a = row[0].trim();
                User t = null;
                String status = "200";
                if (a.startsWith("tel:") && a.substring(4).matches("\\d{11}")) {
                    t = s.byMobile(a.substring(4));
                    if (t == null) {
                        t = s.addUser(a.substring(4), "");
                        t.subscribed = false;
                    }
                } else if (a.startsWith("sip:") && a.substring(4).matches("\\d+")) {
                    t = s.bySid(a.substring(4));
                    status = t == null || !t.subscribed ? "404" : "200";
                } else {
                    status = "400";
                }
                User.Relation r = t == null ? null : u.relations.get(t.userId);
                if ("200".equals(status) && t != u && dropRequest(u, t)) {
                    r = confirm(s, t, u, listsOrFirst(u, row[1]), row[3] == null ? "" : row[3]);
                    mutual.add(t);
                    out.add(Node.el(0xC4).str(0x89, t.userId).str(0x80, Pushes.contactUri(t)).str(0x81, r.localName)
                            .str(0x82, r.listIds).str(0x8C, r.state).str(0x8A, status));
                    continue;
                }
                if ("200".equals(status)) {
                    if (t == u) {
                        status = "400";
                    } else if (r != null && "1".equals(r.state)) {
                        status = "521";
                    } else if (t.blacklist.containsKey(u.userId) || "0".equals(t.permission("buddy"))) {
                        status = "403";
                    }
                }
                if (!"200".equals(status)) {
                    out.add(Node.el(0xC4).str(0x89, t == null ? null : t.userId).str(0x80, a)
                            .str(0x8C, "521".equals(status) ? r.state : null).str(0x8A, status));
                    continue;
                }
                if (r == null) {
                    r = new User.Relation(t.userId, "0");
                    u.relations.put(t.userId, r);
                }
                r.state = "0";
                r.listIds = listsOrFirst(u, row[1]);
                r.localName = row[3] == null ? r.localName : row[3];
                u.contactVersion++;
                if (!t.subscribed) {
                    r.state = "1";
                    mobiles.add(t);
                }
                if (t.subscribed && "1".equals(t.permission("buddy"))) {
                    confirm(s, u, t, listsOrFirst(t, null), "");
                    confirmed.add(t);
                } else {
                    dropRequest(t, u);
                    t.buddyRequests.add(new String[] {u.userId, row[2] == null ? "" : row[2]});
                    asked.add(t);
                }
                out.add(Node.el(0xC4).str(0x89, t.userId).str(0x80, Pushes.contactUri(t)).str(0x81, r.localName)
                        .str(0x82, r.listIds).str(0x8C, r.state).str(0x8A, status));
            }
        }
        c.send(ok(p, Node.el(0xC2).str(0x88, u.contactVersion).add(out)));
        for (User t : asked) {
            strangerChanged(t, u, "add");
            sendRequests(t);
        }
        for (User t : mutual) {
            confirmed(u, t, false);
        }
        for (User t : confirmed) {
            confirmed(t, u, true);
        }
        ClientConnection own = server.state().connectionOf(u);
        if (!mobiles.isEmpty() && own == c) {
            Packet n;
            synchronized (s) {
                n = Pushes.notify(c, u, 59, Pushes.presences(s, mobiles));
            }
            c.trySend(n);
        }
    }

    /** Sends the user, when online, NOTIFY 66 for each buddy request waiting for it. */
    private void sendRequests(User t) {
        State s = server.state();
        List<Packet> out = new ArrayList<Packet>();
        ClientConnection tc;
        synchronized (s) {
            tc = s.connectionOf(t);
            if (tc == null || !t.subscribed) {
                return;
            }
            for (String[] q : t.buddyRequests) {
                User a = s.byId(q[0]);
                if (a == null) {
                    continue;
                }
                Node app = Node.el(0xC4).str(0x81, a.userId).str(0x82, Pushes.contactUri(a)).str(0x83, a.nickname)
                        .str(0x80, "1").str(0x84, q[1]).str(0x85, Math.abs((a.userId + t.userId).hashCode() % 100000));
                out.add(Pushes.notify(tc, t, 66, Node.el(0xC0).add(Node.el(0xC1).str(0x80, "AddBuddyApplication").add(app))));
            }
        }
        for (Packet n : out) {
            tc.trySend(n);
        }
    }

    private void loggedIn(ClientConnection c) {
        User u = c.user();
        if (u != null) {
            sendRequests(u);
        }
    }

    /**
     * 329: C4{80 asking user's id, 81 "1" accept / "0" refuse, [82 remark name], 83 buddy list id,
     * 85, 86}. Accepting makes both confirmed buddies: answered C2{89 version, C4{80 id, 82 name, 83
     * list ids, 8A "1", 8C URI}} (ResponseHandler2.updateBuddy "add"); the asker gets NOTIFY 54
     * (C8/CB "update", relation "1") and both the other's presence. Refusing marks the asker's
     * side "2" and tells it the same way. 404 when that user asked nothing.
     */
    private void answer(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node q = p.tree().find(0xC4);
        State s = server.state();
        User a;
        boolean accept;
        Node d = null;
        synchronized (s) {
            a = q == null ? null : s.byId(q.get(0x80));
            if (a == null || !dropRequest(u, a)) {
                c.send(Packet.reply(p, 404));
                return;
            }
            accept = "1".equals(q.get(0x81));
            if (accept) {
                User.Relation r = confirm(s, a, u, listsOrFirst(u, q.get(0x83)), q.get(0x82) == null ? "" : q.get(0x82));
                d = Node.el(0xC2).str(0x89, u.contactVersion).add(Node.el(0xC4).str(0x80, a.userId).str(0x82, r.localName)
                        .str(0x83, r.listIds).str(0x8A, "1").str(0x8C, Pushes.contactUri(a)));
            } else {
                User.Relation ar = a.relations.get(u.userId);
                if (ar != null && !"1".equals(ar.state)) {
                    ar.state = "2";
                    a.contactVersion++;
                }
            }
        }
        c.send(d == null ? Packet.reply(p, 200).body(Node.el(0xC0)) : ok(p, d));
        if (accept) {
            confirmed(u, a, false);
        } else {
            relationChanged(a, u, "update");
            strangerChanged(u, a, "remove");
        }
    }

    /**
     * Makes a (who asked) and u confirmed buddies; u's side gets lists and name (caller holds the
     * State lock). Returns u's side.
     */
    private static User.Relation confirm(State s, User a, User u, String lists, String name) {
        User.Relation r = u.relations.get(a.userId);
        if (r == null) {
            r = new User.Relation(a.userId, "1");
            u.relations.put(a.userId, r);
            r.listIds = lists;
            r.localName = name;
        } else if (lists.length() > 0 || name.length() > 0) {
            r.listIds = lists.length() > 0 ? lists : r.listIds;
            r.localName = name.length() > 0 ? name : r.localName;
        }
        r.state = "1";
        u.contactVersion++;
        User.Relation ar = a.relations.get(u.userId);
        if (ar != null) {
            ar.state = "1";
            a.contactVersion++;
        }
        return r;
    }

    /**
     * After u confirmed a: a learns of it (54; u too when the stand-in confirmed for u) and each
     * sees the other's presence (59).
     */
    private void confirmed(User u, User a, boolean tellU) {
        relationChanged(a, u, "add");
        if (tellU) {
            relationChanged(u, a, "add");
        }
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            User[][] pairs = {{a, u}, {u, a}};
            for (User[] pair : pairs) {
                User.Relation r = pair[0].relations.get(pair[1].userId);
                if (r != null && "1".equals(r.state)) {
                    Pushes.tell(s, pair[0], 59, Pushes.presences(s, Collections.singletonList(pair[1])), out);
                }
            }
        }
        Pushes.send(out);
    }

    /** NOTIFY 54 to a (when online): its side of the contact with u, C8{81 version, CB{CC{A8 op, 83, 86, AB, AC, AE}}}. */
    private void relationChanged(User a, User u, String op) {
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            User.Relation r = a.relations.get(u.userId);
            if (r != null) {
                Node row = Node.el(0xCC).str(0xA8, op).str(0x83, u.userId).str(0x86, Pushes.contactUri(u))
                        .str(0xAB, r.localName).str(0xAC, r.listIds).str(0xAE, r.state);
                Pushes.tell(s, a, 54, Node.el(0xC0).add(Node.el(0xC8).str(0x81, a.contactVersion).add(Node.el(0xCB).add(row))), out);
            }
        }
        Pushes.send(out);
    }

    /** Drops the buddy request of a waiting for u's answer; whether there was one (caller holds the State lock). */
    private static boolean dropRequest(User u, User a) {
        boolean had = false;
        for (Iterator<String[]> it = u.buddyRequests.iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(a.userId)) {
                it.remove();
                had = true;
            }
        }
        return had;
    }

    /**
     * NOTIFY 54 to u (when online): a, who asked u, as a stranger entry ("add", listed under 陌生人)
     * or its end ("remove"): C8{81 version, CD{CE{A8 op, 83 id, 86 URI, AB name}}}
     * (ResponseHandler2.updateBuddyStatus). Nothing when u has a itself.
     */
    private void strangerChanged(User u, User a, String op) {
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            if (u.subscribed && !u.relations.containsKey(a.userId)) {
                Node row = Node.el(0xCE).str(0xA8, op).str(0x83, a.userId).str(0x86, Pushes.contactUri(a)).str(0xAB, a.nickname);
                Pushes.tell(s, u, 54, Node.el(0xC0).add(Node.el(0xC8).str(0x81, u.contactVersion).add(Node.el(0xCD).add(row))), out);
            }
        }
        Pushes.send(out);
    }

    /** 213 / 328: C4{80 user id}: the contact leaves the user's list; answered C4{80 id}, 404 when there was none. */
    private void delete(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String id = p.tree().get(0xC4, 0x80);
        synchronized (server.state()) {
            if (id == null || u.relations.remove(id) == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            u.contactVersion++;
        }
        c.send(ok(p, Node.el(0xC4).str(0x80, id)));
    }

    /**
     * 326: C3{C4{80 URI, 81 name}...}: onto the user's blacklist (a waiting buddy request of
     * theirs goes); answered C2{C3{C4{83 id, 81 name, 80 URI}...}} (ResponseHandler2.addToBlacklist).
     * 404 when no URI names a user.
     */
    private void blacklist(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node out = Node.el(0xC3);
        List<User> strangers = new ArrayList<User>();
        State s = server.state();
        synchronized (s) {
            Node q = p.tree().find(0xC3);
            for (Node row : q == null ? new ArrayList<Node>() : q.children()) {
                User x = s.byAddress(row.get(0x80));
                if (x == null || x == u) {
                    continue;
                }
                String name = row.get(0x81) == null || row.get(0x81).length() == 0 ? x.nickname : row.get(0x81);
                u.blacklist.put(x.userId, name);
                if (dropRequest(u, x)) {
                    strangers.add(x);
                }
                u.contactVersion++;
                out.add(Node.el(0xC4).str(0x83, x.userId).str(0x81, name).str(0x80, Pushes.contactUri(x)));
            }
        }
        if (out.children().isEmpty()) {
            c.send(Packet.reply(p, 404));
            return;
        }
        c.send(ok(p, Node.el(0xC2).add(out)));
        for (User x : strangers) {
            strangerChanged(u, x, "remove");
        }
    }

    /** 322: C4{80 user id}: off the blacklist; answered C2{C3{C4{80 id}}}, 404 when not on it. */
    private void unblacklist(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String id = p.tree().get(0xC4, 0x80);
        synchronized (server.state()) {
            if (id == null || u.blacklist.remove(id) == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            u.contactVersion++;
        }
        c.send(ok(p, Node.el(0xC2).add(Node.el(0xC3).add(Node.el(0xC4).str(0x80, id)))));
    }

    /** 323: C4{80 name}: a new buddy list; answered C2{81 version, C3{C4{80 name, 82 id}}}; 400 for an empty or taken name. */
    private void createList(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String name = p.tree().get(0xC4, 0x80);
        User.BuddyList l;
        synchronized (server.state()) {
            if (name == null || name.trim().length() == 0 || byName(u, name.trim()) != null) {
                c.send(Packet.reply(p, 400));
                return;
            }
            int id = 1;
            for (User.BuddyList x : u.buddyLists) {
                id = Math.max(id, x.id + 1);
            }
            l = new User.BuddyList(id, name.trim());
            u.buddyLists.add(l);
            u.contactVersion++;
        }
        c.send(ok(p, Node.el(0xC2).str(0x81, u.contactVersion).add(Node.el(0xC3).add(Node.el(0xC4).str(0x80, l.name).str(0x82, l.id)))));
    }

    private static User.BuddyList byName(User u, String name) {
        for (User.BuddyList l : u.buddyLists) {
            if (l.name.equals(name)) {
                return l;
            }
        }
        return null;
    }

    /** 324: C4{80 id}: the list goes, and with it from its buddies' list ids; answered C2{81 version, C3{C4{80 id}}}; 404 for none. */
    private void deleteList(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String id = p.tree().get(0xC4, 0x80);
        synchronized (server.state()) {
            User.BuddyList l = id == null ? null : list(u, id.trim());
            if (l == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            u.buddyLists.remove(l);
            for (User.Relation r : u.relations.values()) {
                StringBuilder rest = new StringBuilder();
                for (String x : r.listIds.split(";")) {
                    if (x.length() > 0 && !x.equals(id.trim())) {
                        rest.append(rest.length() == 0 ? "" : ";").append(x);
                    }
                }
                r.listIds = rest.toString();
            }
            u.contactVersion++;
        }
        c.send(ok(p, Node.el(0xC2).str(0x81, u.contactVersion).add(Node.el(0xC3).add(Node.el(0xC4).str(0x80, id.trim())))));
    }

    /** 325: C4{80 id, 81 name}: renamed; answered C2{82 version, C3{C4{80 id, 81 name}}}; 404 for no list, 400 for an empty or taken name. */
    private void renameList(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node q = p.tree().find(0xC4);
        String id = q == null ? null : q.get(0x80);
        String name = q == null ? null : q.get(0x81);
        synchronized (server.state()) {
            User.BuddyList l = id == null ? null : list(u, id.trim());
            if (l == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            User.BuddyList same = name == null ? null : byName(u, name.trim());
            if (name == null || name.trim().length() == 0 || same != null && same != l) {
                c.send(Packet.reply(p, 400));
                return;
            }
            l.name = name.trim();
            u.contactVersion++;
        }
        c.send(ok(p, Node.el(0xC2).str(0x82, u.contactVersion).add(Node.el(0xC3).add(Node.el(0xC4).str(0x80, id.trim()).str(0x81, name.trim())))));
    }

    /**
     * 334: C2{80 the inviter's name, C3{81 URI}}: an invitation to open the service, kept on the
     * invited number (the real service sends an SMS). Answered C2{C3{81 URI, 83 code}}: 200, 486
     * when this user already invited that number, 404 for nobody, 400 for a user who has the
     * service.
     */
    private void invite(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node q = p.tree().find(0xC2);
        String name = q == null ? null : q.get(0x80);
        String uri = q == null ? null : q.get(0xC3, 0x81);
        String code;
        synchronized (server.state()) {
            User x = uri == null ? null : server.state().byAddress(uri);
            if (x == null) {
                c.send(Packet.reply(p, 404));
                return;
            }
            String entry = (name == null ? u.nickname : name) + " (" + u.mobile + ")";
            if (x.subscribed) {
                code = "400";
            } else if (x.invitations.contains(entry)) {
                code = "486";
            } else {
                x.invitations.add(entry);
                code = "200";
            }
        }
        c.send(ok(p, Node.el(0xC2).add(Node.el(0xC3).str(0x81, uri).str(0x83, code))));
    }
}
