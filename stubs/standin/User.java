/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One account of the stand-in. Change it only while holding the {@link State} lock. */
public final class User {
    /** Internal user id (the client's contact id), "100001" and up. */
    public final String userId;
    /** Service number, "700001" and up; the credential's sid. */
    public final String sid;
    /** 11-digit mobile number. */
    public final String mobile;
    /** SIP URI, "sip:<sid>@<domain>;p=<n>", the only source of the client's own URI (NOTIFY 54). */
    public final String uri;
    /** Session credential handed out in the config reply and in the login reply. */
    public final String ssic;

    public String nickname = "";
    public String impresa = "";
    /** As given at registration (the client sends an empty one). */
    public String gender = "";
    /** Own profile of the profile page (Request 304): birthday "yyyy-MM-dd", phone, email, region. */
    public String birthday = "";
    public String phone = "";
    public String email = "";
    public String region = "";
    /**
     * The security settings (Request 304 globalPermission), "phone=1;email=0;birthday=1;contact=1;
     * buddy=2;presence=1;": phone/email/birthday 1 = public; contact 0 = strangers may not contact
     * this user; buddy 2 = ask me, 1 = accept all, 0 = refuse all. "" = never set.
     */
    public String permissions = "";
    /** The service's SMS reach the phone while offline: "0.0:0:0" receive, "36500.0:0:0" blocked (Request 304). */
    public String smsOnlineStatus = "0.0:0:0";
    /** False before registration and after "unsubscribe" (Request 306). */
    public boolean subscribed = true;
    /** When set, every login must carry a verification code (301 answered 421 / 420). */
    public boolean verifyCodeRequired;

    /** Presence the user chose at login or later: 400 online, 100 away, 600 busy, 0 hidden. */
    public int presence = 400;
    /** Client type announced at login (REGISTER body C2/80), e.g. "J2ME". */
    public String clientType = "";

    /** Version string the client stores and sends back (contact list). */
    public int contactVersion = 1;

    /** Buddy lists (groups of buddies), in display order. */
    public final List<BuddyList> buddyLists = new ArrayList<BuddyList>();
    /** Contacts of this user by the peer's user id. */
    public final Map<String, Relation> relations = new LinkedHashMap<String, Relation>();
    /** Blocked users: user id to the name shown for them. */
    public final Map<String, String> blacklist = new LinkedHashMap<String, String>();
    /** Set by a registration: the next login gets a welcome system message (ChatArea). */
    public boolean welcomePending;
    /** History roaming on (Request 343, service "12"): the stand-in keeps the chat messages it relays (HistoryArea). */
    public boolean roaming;
    /** Roamed messages, oldest first: {time (ms), text, peer user id, "True" when the peer wrote it, message id}. */
    public final List<String[]> roamed = new ArrayList<String[]>();
    /** Messages waiting for this user to come online. */
    public final List<State.QueuedMessage> offlineQueue = new ArrayList<State.QueuedMessage>();
    /** Buddy requests waiting for this user's answer (BuddyArea): {applicant user id, greeting}. */
    public final List<String[]> buddyRequests = new ArrayList<String[]>();
    /** Invitations to open the service sent to this number (Request 334): the inviters' names. */
    public final List<String> invitations = new ArrayList<String>();
    /** Scheduled SMS not yet sent (Requests 231-235, SmsArea), in creation order. */
    public final List<ScheduledSms> scheduledSms = new ArrayList<ScheduledSms>();
    /** Version of the scheduled SMS list: changes whenever the list changes (Request 232). */
    public int scheduledVersion = 1;

    /** The connection this user is logged in on, or null when offline. */
    ClientConnection connection;

    User(String userId, String sid, String mobile, String uri, String ssic) {
        this.userId = userId;
        this.sid = sid;
        this.mobile = mobile;
        this.uri = uri;
        this.ssic = ssic;
    }

    /** A named group of buddies. */
    public static final class BuddyList {
        public final int id;
        public String name;

        public BuddyList(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A scheduled SMS (SmsArea): sent as SMS to the recipients at its time. */
    public static final class ScheduledSms {
        public final String id;
        /** Changes with every edit (Request 235). */
        public int version = 1;
        /** When to send, UTC, as the app writes it: "2026-5-1 9:30:00". */
        public String time;
        /** The recipients' names as the app lists them, comma-separated. */
        public String names;
        public String text;
        /** Recipients: buddy URIs or tel: numbers. */
        public List<String> recipients = new ArrayList<String>();

        public ScheduledSms(String id) {
            this.id = id;
        }
    }

    /** This user's side of a contact. */
    public static final class Relation {
        public final String peerId;
        /** "1" confirmed buddy, "0" asked and not (yet) confirmed by the peer, "2" refused by the peer. */
        public String state;
        /** Name this user gave the peer ("" = none). */
        public String localName = "";
        /** Ids of this user's buddy lists the peer is in, ";"-separated. */
        public String listIds = "";
        /** What the peer may see of this user (Request 214), "identity=1;phone=0;email=0;birthday=0;presence=1;"; "" = never set. */
        public String permission = "";

        public Relation(String peerId, String state) {
            this.peerId = peerId;
            this.state = state;
        }
    }

    /** One value of {@link #permissions} ("buddy", "contact", "phone" ...), or null when not set. */
    public String permission(String key) {
        return value(permissions, key);
    }

    /** The value of key in "k=v;k=v;", or null. */
    static String value(String pairs, String key) {
        for (String pair : pairs.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public String toString() {
        return mobile + "/" + sid + "/" + userId;
    }
}
