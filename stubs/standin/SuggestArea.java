/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP services of the add-buddy pages, at the addresses of the config reply:
 * people you may know (356, get-bossbuddy-url), a suggestion was taken (357,
 * add-bossbuddynotify-url) and who is online (358, get-onlineuser-url). The caller is the user
 * of the ssic in {@code c}; an unknown ssic is answered 401. Lists are
 * {@code <results><user uid sid name [friendcount]/>...</results>}, from the stand-in's users.
 */
final class SuggestArea {
    private final Server server;

    SuggestArea(Server server) {
        this.server = server;
    }

    void register(HttpSide http) {
        http.on("/nav/GetBossBuddy.aspx", this::mayKnow);
        http.on("/nav/AddBossBuddyNotify.aspx", this::taken);
        http.on("/nav/GetOnlineUser.aspx", this::online);
    }

    /**
     * 356 ?c=&count=: users who share at least one buddy with the caller and are not yet among
     * the caller's contacts or blacklists, most common buddies first, at most count of them.
     */
    private void mayKnow(HttpSide.Call call) throws IOException {
        State s = server.state();
        StringBuilder xml = new StringBuilder("<results>");
        synchronized (s) {
            User me = caller(s, call);
            if (me == null) {
                return;
            }
            List<User> mine = s.buddiesOf(me);
            List<Object[]> found = new ArrayList<Object[]>();
            for (User u : strangers(s, me)) {
                int common = 0;
                for (User b : s.buddiesOf(u)) {
                    common += mine.contains(b) ? 1 : 0;
                }
                if (common > 0) {
                    found.add(new Object[] {u, common});
                }
            }
            found.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            for (Object[] f : found.subList(0, Math.min(found.size(), count(call)))) {
                xml.append(row((User) f[0], " friendcount=\"" + f[1] + "\""));
            }
        }
        call.replyXml(200, xml.append("</results>").toString());
    }

    /** 357 ?c=&userid=: the caller added the suggested user (a user id, sid, URI or number); 404 if nobody has it. */
    private void taken(HttpSide.Call call) throws IOException {
        State s = server.state();
        int status;
        synchronized (s) {
            if (caller(s, call) == null) {
                return;
            }
            String who = call.query.get("userid");
            status = s.byId(who) == null && s.byAddress(who) == null ? 404 : 200;
        }
        call.replyXml(status, "<results error-code=\"" + status + "\"/>");
    }

    /**
     * 358 ?c=&gender=&region=&count=: users online and not hidden who are not among the caller's
     * contacts, of that gender ("0" = any) and region ("-1" = any), at most count of them.
     */
    private void online(HttpSide.Call call) throws IOException {
        State s = server.state();
        String gender = call.query.get("gender");
        String region = call.query.get("region");
        StringBuilder xml = new StringBuilder("<results>");
        synchronized (s) {
            User me = caller(s, call);
            if (me == null) {
                return;
            }
            int n = count(call);
            for (User u : strangers(s, me)) {
                if (n > 0 && s.visiblePresence(u) > 0 && (gender == null || "0".equals(gender) || gender.equals(u.gender))
                        && (region == null || "-1".equals(region) || region.equals(u.region))) {
                    xml.append(row(u, ""));
                    n--;
                }
            }
        }
        call.replyXml(200, xml.append("</results>").toString());
    }

    /** The caller, the user of the ssic in c; when nobody has it, the call is answered 401 and null returned. */
    private static User caller(State s, HttpSide.Call call) throws IOException {
        User me = s.bySsic(call.query.get("c"));
        if (me == null) {
            call.replyXml(401, "<results error-code=\"401\"/>");
        }
        return me;
    }

    /** Subscribed users other than me, not among my contacts, and neither blacklisting the other. */
    private static List<User> strangers(State s, User me) {
        List<User> out = new ArrayList<User>();
        for (User u : s.users()) {
            if (u != me && u.subscribed && !me.relations.containsKey(u.userId) && !me.blacklist.containsKey(u.userId)
                    && !u.blacklist.containsKey(me.userId)) {
                out.add(u);
            }
        }
        return out;
    }

    private static String row(User u, String extra) {
        String name = u.nickname.length() > 0 ? u.nickname : u.sid;
        return "<user uid=\"" + u.userId + "\" sid=\"" + u.sid + "\" name=\"" + Xml.esc(name) + "\"" + extra + "/>";
    }

    /** The count asked for (15 when missing or not a number). */
    private static int count(HttpSide.Call call) {
        try {
            return Math.max(0, Integer.parseInt(call.query.get("count").trim()));
        } catch (RuntimeException e) {
            return 15;
        }
    }
}
