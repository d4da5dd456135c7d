/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import standin.Pushes.Out;

/**
 * Groups (the client's "clusters"), kept as {@link ChatGroup}s
 * in the {@link State}; the groups and search categories of data/groups.txt are loaded at start
 * (another file: -Dstandin.groups=path; none when it is missing).
 *
 * <ul>
 * <li>HTTP GetGroupCategory (Request 205): the search categories as a tree.</li>
 * <li>Search 309: by number, or by category (a top-level one takes its sub-categories in) and
 * keywords in the name or introduction; ten a page, and the same request again (same call id)
 * gives the next page.</li>
 * <li>Join 331: rule 1 joins at once, rule 2 is refused (521), any other rule makes a request the
 * owner answers (346): the owner hears ApplyGroup, the applicant ApproveResult.</li>
 * <li>Invitations 212 (to the inviter's buddies; the invitee hears InviteJoinGroup) and their
 * acceptance 330. Each new member makes the owner hear PGHandleApplication (the "joined" notice).</li>
 * <li>Members 350; receive or block (210); quit, withdraw a request, or (owner) delete the group
 * (211; the other members hear GroupDeleted).</li>
 * <li>The group dialog: a member's INVITE (312) opens it; MESSAGE (317) and the group SMS (319,
 * event 78) go to every other member who receives the group's messages, at once on an open dialog,
 * else when the member next opens one. BYE closes it.</li>
 * <li>At login (after the group list, event 83): the groups' details (event 84 PresenceChanged),
 * then requests and invitations not told yet.</li>
 * </ul>
 */
final class GroupArea {
    /** Search results a page ("查看更多" appears with a full page). */
    static final int PAGE_SIZE = 10;

    private final Server server;
    private final AtomicInteger cseq = new AtomicInteger();
    /** The last search of each connection: {call id, page reached}. */
    private final Map<ClientConnection, long[]> searches = new HashMap<ClientConnection, long[]>();

    GroupArea(Server server) {
        this.server = server;
        Path file = Paths.get(System.getProperty("standin.groups", "stubs/standin/data/groups.txt"));
        if (Files.isReadable(file)) {
            try {
                ChatGroup.load(server.state(), file);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    void register(HttpSide http, SocketSide side) {
        http.on("/nav/GetGroupCategory.aspx", this::categories);
        side.on(11, 85, this::search);
        side.on(11, 86, this::join);
        side.on(11, 94, this::answerRequest);
        side.on(11, 89, this::invite);
        side.on(11, 90, this::acceptInvitation);
        side.on(11, 91, this::members);
        side.on(11, 92, this::receiveOrBlock);
        side.on(11, 88, this::quit);
        side.onWhen(5, 0, GroupArea::toGroup, this::openDialog);
        side.onWhen(6, 0, GroupArea::toGroup, this::message);
        side.on(6, 78, this::message);
        side.onWhen(2, 0, GroupArea::toGroup, this::closeDialog);
        side.onWhen(14, 0, GroupArea::toGroup, this::keepDialog);
        side.onLogin(this::loggedIn);
        side.onClose(c -> {
            synchronized (searches) {
                searches.remove(c);
            }
        });
    }

    /** Whether a request is addressed to a group (attribute 29 a group URI). */
    static boolean toGroup(Packet p) {
        String to = p.get(29);
        return to != null && to.startsWith("sip:PG");
    }

    // ---------------------------------------------------------------- HTTP

    /**
     * GetGroupCategory.aspx: {@code <results><group-category version><category id value><category
     * id value/>...</category>...</group-category></results>} (ResponseHandler.parseGroupCategories).
     */
    private void categories(HttpSide.Call call) throws IOException {
        List<String[]> all = server.state().groupCategories();
        StringBuilder body = new StringBuilder();
        for (String[] top : all) {
            if (top[2] != null) {
                continue;
            }
            body.append("<category id=\"").append(Xml.esc(top[0])).append("\" value=\"").append(Xml.esc(top[1])).append("\">");
            for (String[] sub : all) {
                if (top[0].equals(sub[2])) {
                    body.append("<category id=\"").append(Xml.esc(sub[0])).append("\" value=\"").append(Xml.esc(sub[1])).append("\"/>");
                }
            }
            body.append("</category>");
        }
        CRC32 crc = new CRC32();
        crc.update(body.toString().getBytes(StandardCharsets.UTF_8));
        call.replyXml(200, "<results><group-category version=\"gc-" + Long.toHexString(crc.getValue()) + "\">" + body
                + "</group-category></results>");
    }

    // ---------------------------------------------------------------- requests

    /**
     * 309: C2{80 number} or C3{81 category, 84 keywords}. Reply C5{88 page, 89 total, C6{8A URI,
     * 8B name, 81 owner id, 8C category, 8D members, 8E 0, 8F join rule, 91 hot}...}.
     */
    private void search(ClientConnection c, Packet p) throws IOException {
        if (c.user(p) == null) {
            return;
        }
        Node t = p.tree();
        String number = t.get(0xC2, 0x80);
        String category = t.get(0xC3, 0x81);
        String keywords = t.get(0xC3, 0x84);
        State s = server.state();
        List<ChatGroup> found = new ArrayList<ChatGroup>();
        synchronized (s) {
            for (ChatGroup g : s.groups()) {
                if (number != null ? g.number.equals(number.trim())
                        : inCategory(s, g, category) && (keywords == null || keywords.trim().length() == 0
                                || g.name.contains(keywords.trim()) || g.intro.contains(keywords.trim()))) {
                    found.add(g);
                }
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(Long.parseLong(a.number), Long.parseLong(b.number)));
        int page;
        synchronized (searches) {
            long[] last = searches.get(c);
            page = last != null && last[0] == p.callId() ? (int) last[1] + 1 : 1;
            searches.put(c, new long[] {p.callId(), page});
        }
        Node list = Node.el(0xC5).str(0x88, page).str(0x89, found.size());
        synchronized (s) {
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                ChatGroup g = found.get(i);
                User owner = s.byMobile(g.owner);
                list.add(Node.el(0xC6).str(0x8A, g.uri).str(0x8B, g.name).str(0x81, owner == null ? g.owner : owner.userId)
                        .str(0x8C, g.category).str(0x8D, g.members.size()).str(0x8E, 0).str(0x8F, g.joinRule)
                        .str(0x91, g.hot));
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(list)));
    }

    /** A category matches itself and, when top-level, its sub-categories; none given matches all. */
    private static boolean inCategory(State s, ChatGroup g, String category) {
        if (category == null || category.trim().length() == 0 || category.equals(g.category)) {
            return true;
        }
        for (String[] c : s.groupCategories()) {
            if (c[0].equals(g.category) && category.equals(c[2])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 331: C2{80 group URI, 81 nickname, 82 note}. Reply C2{80 URI}, C4{83 1 joined / 3 waiting for
     * the owner}; 404 no such group, 461 already a member, 521 nobody may join, 520 full.
     */
    private void join(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node t = p.tree();
        State s = server.state();
        ChatGroup g;
        int status = 200;
        boolean joined = false;
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            g = s.groupByUri(t.get(0xC2, 0x80));
            int kind = g == null ? 0 : g.kindOf(u.mobile);
            if (g == null) {
                status = 404;
            } else if (kind == ChatGroup.OWNER || kind == ChatGroup.MEMBER) {
                status = 461;
            } else if ("2".equals(g.joinRule)) {
                status = 521;
            } else if (g.members.size() >= g.maxMembers) {
                status = 520;
            } else if ("1".equals(g.joinRule)) {
                g.addMember(u.mobile);
                joined = true;
            } else {
                ChatGroup.Application a = g.applications.get(u.mobile);
                if (a == null) {
                    a = new ChatGroup.Application(null);
                    g.applications.put(u.mobile, a);
                }
                a.note = t.get(0xC2, 0x82);
                a.state = ChatGroup.APPLYING;
                a.told = tell(s, g.owner, 84, applyGroup(s, g, u, a.note), out);
            }
        }
        if (status != 200) {
            c.send(Packet.reply(p, status));
            return;
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(Node.el(0xC2).str(0x80, g.uri))
                .add(Node.el(0xC4).str(0x83, joined ? "1" : "3"))));
        synchronized (s) {
            tell(s, u.mobile, 84, details(s, Collections.singletonList(g), u), out);
            if (joined) {
                tell(s, g.owner, 84, joinedNotice(g, u), out);
            }
        }
        Pushes.send(out);
    }

    /**
     * 346 (the owner answers a request): C2{C3{80 group URI, 81 applicant URI, 82 1 accept / 2
     * refuse}}. 403 for anyone but the owner, 404 for no such group or request. The applicant hears
     * ApproveResult (and, accepted, the group's details); the owner the "joined" notice.
     */
    private void answerRequest(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node t = p.tree();
        State s = server.state();
        int status = 200;
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            ChatGroup g = s.groupByUri(t.get(0xC3, 0x80));
            User applicant = s.byAddress(t.get(0xC3, 0x81));
            ChatGroup.Application a = g == null || applicant == null ? null : g.applications.get(applicant.mobile);
            boolean accept = "1".equals(t.get(0xC3, 0x82));
            if (g == null || a == null) {
                status = 404;
            } else if (g.kindOf(u.mobile) != ChatGroup.OWNER) {
                status = 403;
            } else if (accept) {
                g.addMember(applicant.mobile);
                tell(s, applicant.mobile, 84, approveResult(g, "1"), out);
                tell(s, applicant.mobile, 84, details(s, Collections.singletonList(g), applicant), out);
                tell(s, g.owner, 84, joinedNotice(g, applicant), out);
            } else {
                a.state = ChatGroup.REFUSED;
                tell(s, applicant.mobile, 84, approveResult(g, "2"), out);
            }
        }
        c.send(Packet.reply(p, status));
        Pushes.send(out);
    }

    /**
     * 212: C2{80 group URI, 81 inviter's nickname, C3{80 invitee URI, 83 name}...}. Reply C2{80 URI,
     * C3{80 invitee URI, 84 code}...}: 200 invited, 439 no account, 434 already a member, 440 not
     * the inviter's buddy, 438 invited already, 409 the group is full. The invitee hears
     * InviteJoinGroup (at login when offline).
     */
    private void invite(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node t = p.tree();
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        Node result;
        synchronized (s) {
            ChatGroup g = s.groupByUri(t.get(0xC2, 0x80));
            int kind = g == null ? 0 : g.kindOf(u.mobile);
            if (kind != ChatGroup.OWNER && kind != ChatGroup.MEMBER) {
                c.send(Packet.reply(p, g == null ? 404 : 403));
                return;
            }
            result = Node.el(0xC2).str(0x80, g.uri);
            Node invitees = t.find(0xC2);
            for (Node row : invitees == null ? new ArrayList<Node>() : invitees.children()) {
                String to = row.get(0x80);
                User v = s.byAddress(to);
                User.Relation r = v == null ? null : u.relations.get(v.userId);
                int code;
                if (v == null) {
                    code = 439;
                } else if (g.member(v.mobile) != null) {
                    code = 434;
                } else if (r == null || !"1".equals(r.state)) {
                    code = 440;
                } else if (g.invitations.containsKey(v.mobile)) {
                    code = 438;
                } else if (g.members.size() >= g.maxMembers) {
                    code = 409;
                } else {
                    code = 200;
                    ChatGroup.Invitation inv = new ChatGroup.Invitation(u.mobile);
                    g.invitations.put(v.mobile, inv);
                    inv.told = tell(s, v.mobile, 84, inviteJoinGroup(g, u), out);
                }
                result.add(Node.el(0xC3).str(0x80, to).str(0x84, code));
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(result)));
        Pushes.send(out);
    }

    /**
     * 330 (the invitee accepts): C2{80 group URI, 81 nickname}. 404 no such group, 434 already a
     * member, 438 not invited, 409 full. Then the group's details to the new member.
     */
    private void acceptInvitation(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        State s = server.state();
        int status = 200;
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            ChatGroup g = s.groupByUri(p.tree().get(0xC2, 0x80));
            if (g == null) {
                status = 404;
            } else if (g.member(u.mobile) != null) {
                status = 434;
            } else if (!g.invitations.containsKey(u.mobile)) {
                status = 438;
            } else if (g.members.size() >= g.maxMembers) {
                status = 409;
            } else {
                g.addMember(u.mobile);
                tell(s, g.owner, 84, joinedNotice(g, u), out);
                tell(s, u.mobile, 84, details(s, Collections.singletonList(g), u), out);
            }
        }
        c.send(Packet.reply(p, status));
        Pushes.send(out);
    }

    /**
     * 350: C2{80 group URI, 82 page size, 83 page no}. Reply C2{80 URI, 83 page, 85 total,
     * C3{80 member URI, 86 nickname, 87 kind, 88 user id}...}; 403 for a non-member.
     */
    private void members(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node t = p.tree();
        State s = server.state();
        Node list;
        synchronized (s) {
            ChatGroup g = s.groupByUri(t.get(0xC2, 0x80));
            if (g == null || g.member(u.mobile) == null) {
                c.send(Packet.reply(p, g == null ? 404 : 403));
                return;
            }
            int size = Node.number(t.get(0xC2, 0x82), 500);
            int page = Node.number(t.get(0xC2, 0x83), 1);
            List<User> all = new ArrayList<User>();
            List<Integer> kinds = new ArrayList<Integer>();
            for (Map.Entry<String, ChatGroup.Member> e : g.members.entrySet()) {
                User m = s.byMobile(e.getKey());
                if (m != null) {
                    all.add(m);
                    kinds.add(e.getValue().kind);
                }
            }
            list = Node.el(0xC2).str(0x80, g.uri).str(0x83, page).str(0x85, all.size());
            for (int i = (page - 1) * size; i >= 0 && i < Math.min(all.size(), page * size); i++) {
                User m = all.get(i);
                list.add(Node.el(0xC3).str(0x80, m.uri).str(0x86, m.nickname).str(0x87, kinds.get(i))
                        .str(0x88, m.userId));
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(list)));
    }

    /** 210: C2{C3{80 group URI, 83 1 receive / 3 block}...}; echoed for the user's groups. */
    private void receiveOrBlock(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node rows = p.tree().find(0xC2);
        Node result = Node.el(0xC2);
        synchronized (server.state()) {
            for (Node row : rows == null ? new ArrayList<Node>() : rows.children()) {
                ChatGroup g = server.state().groupByUri(row.get(0x80));
                ChatGroup.Member m = g == null ? null : g.member(u.mobile);
                String policy = row.get(0x83);
                if (m != null && ("1".equals(policy) || "3".equals(policy))) {
                    m.receive = Integer.parseInt(policy);
                    result.add(Node.el(0xC3).str(0x80, g.uri).str(0x83, policy));
                }
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(result)));
    }

    /**
     * 211: C2{80 group URI}. A member leaves, an applicant withdraws the request; the owner deletes
     * the group (the other members hear GroupDeleted). Reply C2{80 URI}; 404 when not in it.
     */
    private void quit(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        ChatGroup g;
        synchronized (s) {
            g = s.groupByUri(p.tree().get(0xC2, 0x80));
            int kind = g == null ? 0 : g.kindOf(u.mobile);
            if (kind == 0) {
                c.send(Packet.reply(p, 404));
                return;
            } else if (kind == ChatGroup.OWNER) {
                s.removeGroup(g);
                Node deleted = Node.el(0xC0).add(Node.el(0xC3).str(0x80, "GroupDeleted")
                        .add(Node.el(0xC5).str(0x88, g.uri).str(0x89, g.name)));
                for (String m : g.members.keySet()) {
                    if (!m.equals(u.mobile)) {
                        tell(s, m, 84, deleted, out);
                    }
                }
            } else if (kind == ChatGroup.MEMBER) {
                g.members.remove(u.mobile);
            } else {
                g.applications.remove(u.mobile);
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(Node.el(0xC2).str(0x80, g.uri))));
        Pushes.send(out);
    }

    // ---------------------------------------------------------------- the group dialog

    /** 312: a member's INVITE to the group (29); reply 200 with 29, then what waited for it. */
    private void openDialog(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        List<Packet> waiting = new ArrayList<Packet>();
        ChatGroup g;
        synchronized (server.state()) {
            g = server.state().groupByUri(p.get(29));
            ChatGroup.Member m = g == null ? null : g.member(u.mobile);
            if (m == null) {
                c.send(Packet.reply(p, g == null ? 404 : 403));
                return;
            }
            m.dialog = p.callId();
            m.dialogConnection = c;
            for (String[] msg : m.waiting) {
                waiting.add(groupMessage(g, u, m, msg[0], msg[1]));
            }
            m.waiting.clear();
        }
        c.send(Packet.reply(p, 200).add(29, g.uri));
        for (Packet w : waiting) {
            c.trySend(w);
        }
    }

    /**
     * 317 (MESSAGE to the group, 29) and 319 (the group SMS, event 78): raw text; 200 (the SMS
     * echoes 29), 404 from a non-member. Every other member who receives the group's messages gets
     * it on an open dialog at once, else when opening one.
     */
    private void message(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        String text = p.tree().name;
        List<Out> out = new ArrayList<Out>();
        ChatGroup g;
        synchronized (server.state()) {
            State s = server.state();
            g = s.groupByUri(p.get(29));
            if (g == null || g.member(u.mobile) == null || text == null) {
                c.send(Packet.reply(p, g == null || text == null ? 404 : 403).add(29, p.get(29)));
                return;
            }
            for (Map.Entry<String, ChatGroup.Member> e : g.members.entrySet()) {
                ChatGroup.Member m = e.getValue();
                User to = s.byMobile(e.getKey());
                if (to == u || to == null || m.receive == 3) {
                    continue;
                }
                if (m.dialog != 0 && to.connection != null && to.connection == m.dialogConnection) {
                    out.add(new Out(to.connection, groupMessage(g, to, m, u.uri, text)));
                } else {
                    m.waiting.add(new String[] {u.uri, text});
                }
            }
        }
        Packet ok = Packet.reply(p, 200);
        c.send(p.event() == 78 ? ok.add(29, g.uri) : ok);
        Pushes.send(out);
    }

    /** BYE to the group (29): the member's dialog ends. */
    private void closeDialog(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        synchronized (server.state()) {
            ChatGroup g = server.state().groupByUri(p.get(29));
            ChatGroup.Member m = g == null || u == null ? null : g.member(u.mobile);
            if (m != null && m.dialog == p.callId()) {
                m.dialog = 0;
                m.dialogConnection = null;
            }
        }
        c.send(Packet.reply(p, 200));
    }

    /** 327, the dialog's keep-alive (command 14, 29 the group): 200 with the interval (25, seconds). */
    private void keepDialog(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        boolean open;
        synchronized (server.state()) {
            ChatGroup g = server.state().groupByUri(p.get(29));
            ChatGroup.Member m = g == null || u == null ? null : g.member(u.mobile);
            open = m != null && m.dialog == p.callId() && m.dialogConnection == c;
        }
        c.send(open ? Packet.reply(p, 200).add(25, "600") : Packet.reply(p, 481));
    }

    /** MESSAGE on the member's dialog: 26 the group, 36 the sender, raw text. */
    private Packet groupMessage(ChatGroup g, User to, ChatGroup.Member m, String fromUri, String text) {
        return Packet.request(6, to.uri).add(26, g.uri).add(36, fromUri).add(22, "text/plain")
                .add(20, String.valueOf(m.dialog)).add(19, String.valueOf(cseq.incrementAndGet())).body(Packet.raw(text));
    }

    // ---------------------------------------------------------------- login and notices

    /** After the login's group list (83): the details of the user's groups, then what the user wasn't told yet. */
    private void loggedIn(ClientConnection c) {
        User u = c.user();
        if (u == null) {
            return;
        }
        State s = server.state();
        List<Out> out = new ArrayList<Out>();
        synchronized (s) {
            List<ChatGroup> mine = s.groupsOf(u);
            if (!mine.isEmpty()) {
                tell(s, u.mobile, 84, details(s, mine, u), out);
            }
            for (ChatGroup g : s.groups()) {
                ChatGroup.Invitation inv = g.invitations.get(u.mobile);
                if (inv != null && !inv.told) {
                    User inviter = s.byMobile(inv.inviter);
                    inv.told = inviter != null && tell(s, u.mobile, 84, inviteJoinGroup(g, inviter), out);
                }
                if (g.kindOf(u.mobile) == ChatGroup.OWNER) {
                    for (Map.Entry<String, ChatGroup.Application> e : g.applications.entrySet()) {
                        User applicant = s.byMobile(e.getKey());
                        ChatGroup.Application a = e.getValue();
                        if (applicant != null && !a.told && a.state == ChatGroup.APPLYING) {
                            a.told = tell(s, u.mobile, 84, applyGroup(s, g, applicant, a.note), out);
                        }
                    }
                }
            }
        }
        Pushes.send(out);
    }

    /**
     * Event 84 PresenceChanged with the groups' details for this user (PacketHandler.handleGroupNotify
     * → ResponseHandler2.updateCluster): C3{80, C4{88 URI, 94 category, 89 name, 95 introduction,
     * 96 bulletin, 9A owner id, 90 the user's kind, 9B members, 9C max members, 9D join rule,
     * 9F receive (members only)}...}.
     */
    static Node details(State s, List<ChatGroup> groups, User u) {
        Node c3 = Node.el(0xC3).str(0x80, "PresenceChanged");
        for (ChatGroup g : groups) {
            User owner = s.byMobile(g.owner);
            ChatGroup.Member m = g.member(u.mobile);
            c3.add(Node.el(0xC4).str(0x88, g.uri).str(0x94, g.category).str(0x89, g.name).str(0x95, g.intro)
                    .str(0x96, g.bulletin).str(0x9A, owner == null ? g.owner : owner.userId).str(0x90, g.kindOf(u.mobile))
                    .str(0x9B, g.members.size()).str(0x9C, g.maxMembers).str(0x9D, g.joinRule)
                    .str(0x9F, m == null ? null : String.valueOf(m.receive)));
        }
        return Node.el(0xC0).add(c3);
    }

    /** ApplyGroup to the owner: C5{88 group URI, C7{88 applicant URI, 8F nickname, A2 note}}. */
    private static Node applyGroup(State s, ChatGroup g, User applicant, String note) {
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, "ApplyGroup").add(Node.el(0xC5).str(0x88, g.uri)
                .add(Node.el(0xC7).str(0x88, applicant.uri).str(0x8F, applicant.nickname).str(0xA2, note == null ? "" : note))));
    }

    /** ApproveResult to the applicant: C4{81 group URI, 82 "1" accepted / "2" refused}. */
    private static Node approveResult(ChatGroup g, String result) {
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, "ApproveResult")
                .add(Node.el(0xC4).str(0x81, g.uri).str(0x82, result)));
    }

    /**
     * InviteJoinGroup to the invitee: CD{81 group URI, 8A group name, AB group URI, AC group name,
     * B1 and B2 the inviter's name} (GroupInvitePage reads the first, the second and the last).
     */
    private static Node inviteJoinGroup(ChatGroup g, User inviter) {
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, "InviteJoinGroup").add(Node.el(0xCD).str(0x81, g.uri)
                .str(0x8A, g.name).str(0xAB, g.uri).str(0xAC, g.name).str(0xB1, inviter.nickname).str(0xB2, inviter.nickname)));
    }

    /** PGHandleApplication to the owner, the "joined" notice: C1{C2{80 group URI, 81 member URI, 84 "1"}}. */
    private static Node joinedNotice(ChatGroup g, User member) {
        return Node.el(0xC0).add(Node.el(0xC3).str(0x80, "PGHandleApplication")
                .add(Node.el(0xC1).add(Node.el(0xC2).str(0x80, g.uri).str(0x81, member.uri).str(0x84, "1"))));
    }

    /** Queues a NOTIFY for the user of this mobile number when online; false when not. Holds the State lock. */
    private static boolean tell(State s, String mobile, int event, Node body, List<Out> out) {
        return Pushes.tell(s, s.byMobile(mobile), event, body, out);
    }
}
