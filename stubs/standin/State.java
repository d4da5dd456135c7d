/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in knows, in memory: users, who is online, open dialogs, queued messages
 * and issued verification codes. All reads and writes synchronize on this object.
 */
public final class State {
    /** Domain of the users' SIP URIs (the client's Prinofen.DOMAIN). */
    public String domain = "im.example";
    /**
     * Number logged in by a one-click login: such a config request names no number (the real
     * service learns it from the operator gateway). Default: the number the client announces
     * (Prinofen.PHONE_NO).
     */
    public String oneClickMobile = "15900000000";
    /** Keep-alive interval handed to the client at login (REGISTER reply attribute 25), seconds. */
    public int keepAliveSeconds = 120;
    /** Name of the buddy list every new user starts with. */
    public String defaultListName = "我的好友";

    private final Map<String, User> byId = new LinkedHashMap<String, User>();
    private final Map<String, User> byMobile = new LinkedHashMap<String, User>();
    private final Map<String, User> bySid = new LinkedHashMap<String, User>();
    private final Map<String, User> bySsic = new LinkedHashMap<String, User>();
    private final Map<String, String> verifyCodes = new LinkedHashMap<String, String>();
    /** Feedback received (HTTP 217, FeedbackArea): {user id ("" = unknown ssic), title, content}. */
    public final List<String[]> feedback = new ArrayList<String[]>();
    /** Recommendations of the app sent by SMS (Request 347, ProfileArea): {sender user id, mobile, nickname, day}. */
    public final List<String[]> recommendations = new ArrayList<String[]>();
    /** Recommendations one user may send a day; more are answered 486. */
    public int recommendationsPerDay = 10;
    /**
     * Three-day forecasts by city code (WeatherArea, loaded from data/weather.txt): {city, then per
     * day weather code, description, temperature, wind direction, wind power}. Unknown codes get 404.
     */
    public final Map<String, String[]> forecasts = new LinkedHashMap<String, String[]>();
    /** Web navigation entries of the apps tab (WeatherArea, data/nav.txt; Request 204): {group, name, url}. */
    public final List<String[]> navigation = new ArrayList<String[]>();
    private int nextUserId = 100001;
    private int nextSid = 700001;
    private final SecureRandom random = new SecureRandom();

    /** A conversation the server keeps track of: the URIs in it. */
    public static final class Dialog {
        public final List<String> participants = new ArrayList<String>();
    }

    /** A message kept for a user who is offline. */
    public static final class QueuedMessage {
        public final String fromUri;
        public final String text;

        public QueuedMessage(String fromUri, String text) {
            this.fromUri = fromUri;
            this.text = text;
        }
    }

    // ---------------------------------------------------------------- users

    /** Creates a subscribed user with fresh ids and one empty buddy list. */
    public synchronized User addUser(String mobile, String nickname) {
        if (mobile == null || !mobile.matches("\\d{11}")) {
            throw new IllegalArgumentException("not an 11-digit mobile number: " + mobile);
        }
        if (byMobile.containsKey(mobile)) {
            throw new IllegalArgumentException("number already known: " + mobile);
        }
        String id = String.valueOf(nextUserId++);
        String sid = String.valueOf(nextSid++);
        String uri = "sip:" + sid + "@" + domain + ";p=" + (1000 + Integer.parseInt(id) % 9000);
        User u = new User(id, sid, mobile, uri, token(16));
        u.nickname = nickname == null ? "" : nickname;
        u.buddyLists.add(new User.BuddyList(1, defaultListName));
        byId.put(id, u);
        byMobile.put(mobile, u);
        bySid.put(sid, u);
        bySsic.put(u.ssic, u);
        return u;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(byId.values());
    }

    public synchronized User byId(String userId) {
        return userId == null ? null : byId.get(userId);
    }

    public synchronized User byMobile(String mobile) {
        return mobile == null ? null : byMobile.get(mobile.trim());
    }

    public synchronized User bySid(String sid) {
        return sid == null ? null : bySid.get(sid.trim());
    }

    public synchronized User bySsic(String ssic) {
        return ssic == null ? null : bySsic.get(ssic);
    }

    public synchronized User byUri(String uri) {
        for (User u : byId.values()) {
            if (u.uri.equals(uri)) {
                return u;
            }
        }
        return null;
    }

    /**
     * The user an address names, in any form the client writes into attribute 26 or a target:
     * {@code <13800000001>;id-type=mobile}, {@code tel:13800000001}, a SIP URI, a bare sid or
     * mobile number, or a sid followed by {@code ;msgid=...}.
     */
    public synchronized User byAddress(String a) {
        if (a == null) {
            return null;
        }
        a = a.trim();
        if (a.startsWith("<") && a.indexOf('>') > 0) {
            return byMobile(a.substring(1, a.indexOf('>')));
        }
        if (a.startsWith("tel:")) {
            return byMobile(a.substring(4));
        }
        if (a.startsWith("sip:")) {
            User u = byUri(a);
            if (u != null) {
                return u;
            }
            int at = a.indexOf('@');
            return bySid(a.substring(4, at > 0 ? at : a.length()));
        }
        if (a.indexOf(';') > 0) {
            a = a.substring(0, a.indexOf(';'));
        }
        User u = bySid(a);
        return u != null ? u : byMobile(a);
    }

    /** True while the user is logged in on a connection. */
    public synchronized boolean isOnline(User u) {
        return u.connection != null;
    }

    /** The presence others see: the chosen one while online (hidden shows as 0), else 0. */
    public synchronized int visiblePresence(User u) {
        return u.connection != null && u.presence > 0 ? u.presence : 0;
    }

    public synchronized ClientConnection connectionOf(User u) {
        return u.connection;
    }

    /** Makes two users confirmed buddies of each other, each in their first buddy list. */
    public synchronized void makeBuddies(User a, User b) {
        link(a, b);
        link(b, a);
    }

    private void link(User a, User b) {
        User.Relation r = a.relations.get(b.userId);
        if (r == null) {
            r = new User.Relation(b.userId, "1");
            a.relations.put(b.userId, r);
        }
        r.state = "1";
        if (r.listIds.length() == 0 && !a.buddyLists.isEmpty()) {
            r.listIds = String.valueOf(a.buddyLists.get(0).id);
        }
        a.contactVersion++;
    }

    /** Confirmed buddies of a user (relation "1" on the user's side). */
    public synchronized List<User> buddiesOf(User u) {
        List<User> out = new ArrayList<User>();
        for (User.Relation r : u.relations.values()) {
            User peer = byId.get(r.peerId);
            if (peer != null && "1".equals(r.state)) {
                out.add(peer);
            }
        }
        return out;
    }

    /** Users who have this user as a confirmed buddy and are online: who sees its presence. */
    public synchronized List<User> onlineWatchers(User u) {
        List<User> out = new ArrayList<User>();
        for (User w : byId.values()) {
            User.Relation r = w.relations.get(u.userId);
            if (w != u && w.connection != null && r != null && "1".equals(r.state)) {
                out.add(w);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- verification codes

    /** Issues a verification code; returns {id, code}. Only the latest 100 are kept. */
    public synchronized String[] newVerifyCode() {
        String alphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        String id = token(8);
        verifyCodes.put(id, code.toString());
        Iterator<String> it = verifyCodes.keySet().iterator();
        while (verifyCodes.size() > 100) {
            it.next();
            it.remove();
        }
        return new String[] {id, code.toString()};
    }

    /**
     * Checks a code against the one issued under this id (or, when the id is unknown, the last one
     * issued); a checked code is used up either way. Case is ignored.
     */
    public synchronized boolean checkVerifyCode(String id, String code) {
        String key = id != null && verifyCodes.containsKey(id) ? id : null;
        if (key == null) {
            for (String k : verifyCodes.keySet()) {
                key = k;
            }
        }
        if (key == null || code == null) {
            return false;
        }
        String expected = verifyCodes.remove(key);
        return expected.equalsIgnoreCase(code.trim());
    }

    // ---------------------------------------------------------------- groups (GroupArea)

    private final List<ChatGroup> groups = new ArrayList<ChatGroup>();
    /** Search categories of the groups: {id, name, parent id or null}, in file order. */
    private final List<String[]> groupCategories = new ArrayList<String[]>();

    /** Adds a group of this owner (a mobile number); the number must be new. */
    public synchronized ChatGroup addGroup(String number, String name, String ownerMobile) {
        if (groupByNumber(number) != null) {
            throw new IllegalArgumentException("group number already known: " + number);
        }
        ChatGroup g = new ChatGroup(number, name, domain, ownerMobile);
        groups.add(g);
        return g;
    }

    public synchronized void removeGroup(ChatGroup g) {
        groups.remove(g);
    }

    public synchronized List<ChatGroup> groups() {
        return new ArrayList<ChatGroup>(groups);
    }

    public synchronized ChatGroup groupByNumber(String number) {
        for (ChatGroup g : groups) {
            if (g.number.equals(number == null ? null : number.trim())) {
                return g;
            }
        }
        return null;
    }

    public synchronized ChatGroup groupByUri(String uri) {
        for (ChatGroup g : groups) {
            if (g.uri.equals(uri)) {
                return g;
            }
        }
        return null;
    }

    /** The groups the user is in or has asked to join, in the order they were added. */
    public synchronized List<ChatGroup> groupsOf(User u) {
        List<ChatGroup> out = new ArrayList<ChatGroup>();
        for (ChatGroup g : groups) {
            if (g.kindOf(u.mobile) != 0) {
                out.add(g);
            }
        }
        return out;
    }

    public synchronized void addGroupCategory(String id, String name, String parentId) {
        groupCategories.add(new String[] {id, name, parentId});
    }

    public synchronized List<String[]> groupCategories() {
        return new ArrayList<String[]>(groupCategories);
    }

    // ---------------------------------------------------------------- helpers

    /** Random lower-case hex of the given number of bytes. */
    public synchronized String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString();
    }
}
