/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group (the client's "cluster"): number, name, category, join rule, the owner and members by
 * mobile number, pending join requests and invitations, each member's open group dialog and the
 * messages waiting for members without one. Change it only while holding the {@link State} lock.
 * {@link #load} reads the groups and search categories from a file such as data/groups.txt.
 */
public final class ChatGroup {
    /** Member kinds as the client reads them (memberState / the group list's type byte). */
    public static final int OWNER = 1;
    public static final int MEMBER = 3;
    /** A join request waiting for the owner, and a refused one (the client lists both). */
    public static final int APPLYING = 4;
    public static final int REFUSED = 5;

    /** Group number, 5 to 10 digits. */
    public final String number;
    /** sip:PG<number>@<domain>. */
    public final String uri;
    public String name;
    /** Category id (a top-level or a sub-category of {@link State#groupCategories()}). */
    public String category = "";
    /** "1" anyone joins at once, "2" nobody may join, anything else: a request the owner answers. */
    public String joinRule = "0";
    public String intro = "";
    public String bulletin = "";
    public int hot;
    public int maxMembers = 100;
    /** Mobile number of the owner. */
    public String owner;
    /** Members by mobile number, the owner first. */
    public final Map<String, Member> members = new LinkedHashMap<String, Member>();
    /** Join requests by the applicant's mobile number. */
    public final Map<String, Application> applications = new LinkedHashMap<String, Application>();
    /** Invitations by the invitee's mobile number. */
    public final Map<String, Invitation> invitations = new LinkedHashMap<String, Invitation>();

    /** One member's side of the group. */
    public static final class Member {
        /** {@link #OWNER} or {@link #MEMBER}. */
        public int kind;
        /** 1 receive the group's messages, 3 block them (Request 210). */
        public int receive = 1;
        /** Call id of the member's open group dialog (its INVITE, 312), 0 when none. */
        public long dialog;
        /** The connection the dialog was opened on. */
        ClientConnection dialogConnection;
        /** Messages for the member that wait for a dialog: {sender URI, text}. */
        public final List<String[]> waiting = new ArrayList<String[]>();

        Member(int kind) {
            this.kind = kind;
        }
    }

    /** A join request. */
    public static final class Application {
        public String note;
        /** {@link #APPLYING} or {@link #REFUSED}. */
        public int state = APPLYING;
        /** Whether the owner has been told (ApplyGroup); an owner offline is told at login. */
        public boolean told;

        Application(String note) {
            this.note = note;
        }
    }

    /** An invitation. */
    public static final class Invitation {
        public final String inviter;
        /** Whether the invitee has been told (InviteJoinGroup); an invitee offline is told at login. */
        public boolean told;

        Invitation(String inviter) {
            this.inviter = inviter;
        }
    }

    public ChatGroup(String number, String name, String domain, String owner) {
        if (number == null || !number.matches("\\d{5,10}")) {
            throw new IllegalArgumentException("a group number has 5 to 10 digits: " + number);
        }
        this.number = number;
        this.uri = "sip:PG" + number + "@" + domain;
        this.name = name;
        this.owner = owner;
        members.put(owner, new Member(OWNER));
    }

    /** The member of this mobile number, or null. */
    public Member member(String mobile) {
        return members.get(mobile);
    }

    /**
     * What the user is to the group, as the client's type byte: owner 1, member 3, applying 4,
     * refused 5; 0 for nothing.
     */
    public int kindOf(String mobile) {
        Member m = members.get(mobile);
        if (m != null) {
            return m.kind;
        }
        Application a = applications.get(mobile);
        return a == null ? 0 : a.state;
    }

    /** Makes the user an ordinary member (ending a request or an invitation). */
    public Member addMember(String mobile) {
        applications.remove(mobile);
        invitations.remove(mobile);
        Member m = members.get(mobile);
        if (m == null) {
            m = new Member(MEMBER);
            members.put(mobile, m);
        }
        return m;
    }

    /**
     * Reads a groups file (see data/groups.txt): "category id name [parent=id]" and "group number
     * name key=value ..." lines.
     */
    public static void load(State s, Path file) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = line.indexOf('#');
            String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (w.length == 0 || w[0].length() == 0) {
                continue;
            }
            if (w.length < 3) {
                throw new IOException(file + ":" + lineNo + ": too few words");
            }
            Map<String, String> kv = new LinkedHashMap<String, String>();
            for (int i = 3; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                kv.put(eq < 0 ? w[i] : w[i].substring(0, eq), eq < 0 ? "" : decode(w[i].substring(eq + 1)));
            }
            if ("category".equals(w[0])) {
                s.addGroupCategory(w[1], decode(w[2]), kv.get("parent"));
            } else if ("group".equals(w[0])) {
                String owner = kv.remove("owner");
                if (owner == null) {
                    throw new IOException(file + ":" + lineNo + ": a group needs owner=");
                }
                ChatGroup g;
                try {
                    g = s.addGroup(w[1], decode(w[2]), owner);
                } catch (IllegalArgumentException e) {
                    throw new IOException(file + ":" + lineNo + ": " + e.getMessage());
                }
                synchronized (s) {
                    for (Map.Entry<String, String> e : kv.entrySet()) {
                        String k = e.getKey();
                        String v = e.getValue();
                        if ("category".equals(k)) {
                            g.category = v;
                        } else if ("members".equals(k)) {
                            for (String m : v.split(",")) {
                                if (m.trim().length() > 0) {
                                    g.addMember(m.trim());
                                }
                            }
                        } else if ("join".equals(k)) {
                            g.joinRule = v;
                        } else if ("intro".equals(k)) {
                            g.intro = v;
                        } else if ("bulletin".equals(k)) {
                            g.bulletin = v;
                        } else if ("hot".equals(k)) {
                            g.hot = Integer.parseInt(v);
                        } else if ("max".equals(k)) {
                            g.maxMembers = Integer.parseInt(v);
                        } else {
                            throw new IOException(file + ":" + lineNo + ": unknown key " + k);
                        }
                    }
                }
            } else {
                throw new IOException(file + ":" + lineNo + ": neither category nor group");
            }
        }
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return v;
        }
    }

    public String toString() {
        return number + "/" + name;
    }
}
