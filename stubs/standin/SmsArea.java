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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SMS features:
 * <ul>
 * <li>Scheduled SMS, kept per user ({@link User#scheduledSms}): 231 create (command 11 event 121),
 * 232 list (122), 233 details (123), 234 cancel (124), 235 update (126). The time comes as the app
 * writes it, in UTC ("2026-5-1 9:30:00"; the app shifts the phone's Beijing time back 8 hours). At
 * that time the text goes as SMS to each recipient with an account ({@link ChatArea#deliverSms}: a
 * message, or queued until the recipient logs in; a number without an account can't be reached
 * here), the SMS leaves the list and the sender, when online, gets NOTIFY 131 "ScheduleSmsReceipt".
 * </li>
 * <li>The SMS treasury (237, HTTP POST &lt;ams-url&gt;getMsgConfig.aspx): its tabs and texts come from
 * data/treasury.txt; the reply names every tab with its count of texts and holds the texts of the
 * page asked for (tab and page from 1; an empty tab means the first page of the first tab).</li>
 * </ul>
 */
final class SmsArea {
    /** Ids the list request (232) hands out per detail request (233). */
    static final int PAGE_SIZE = 10;

    private final Server server;
    /** Tab names and, per tab, its texts as {code, text}. */
    private final List<String> tabs = new ArrayList<String>();
    private final List<List<String[]>> texts = new ArrayList<List<String[]>>();
    private final AtomicLong ids = new AtomicLong(800000000L);
    /** Ids of scheduled SMS already sent (a cancel then answers 409). */
    private final Set<String> sent = new HashSet<String>();
    private Timer timer;

    SmsArea(Server server) {
        this.server = server;
        Path file = Paths.get(System.getProperty("standin.treasury", "stubs/standin/data/treasury.txt"));
        if (Files.isReadable(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        tabs.add(line.substring(1, line.length() - 1));
                        texts.add(new ArrayList<String[]>());
                    } else if (line.length() > 0 && !line.startsWith("#") && line.indexOf('\t') > 0 && !texts.isEmpty()) {
                        int tab = line.indexOf('\t');
                        texts.get(texts.size() - 1).add(new String[] {line.substring(0, tab).trim(), line.substring(tab + 1).trim()});
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    void register(HttpSide http, SocketSide side) {
        side.on(11, 121, this::create);
        side.on(11, 122, this::list);
        side.on(11, 123, this::details);
        side.on(11, 124, this::cancel);
        side.on(11, 126, this::update);
        http.on("/ams/getMsgConfig.aspx", this::treasury);
    }

    // ---------------------------------------------------------------- scheduled SMS

    /** 231: C2{80 time, 81, 82, 83 names, C3{raw text}, C4{C5{84 uri}...}}; 200 C2{86 id, 85 version}. */
    private void create(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        Node c2 = p.tree().find(0xC2);
        String id = String.valueOf(ids.incrementAndGet());
        User.ScheduledSms sms = new User.ScheduledSms(id);
        int status = fill(u, sms, c2, 0x80, 0x83, 0x84);
        if (status == 200) {
            synchronized (server.state()) {
                u.scheduledSms.add(sms);
                u.scheduledVersion++;
            }
            startTimer();
            server.log("scheduled SMS " + id + " of " + u + " at " + sms.time + " to " + sms.recipients);
        }
        Node body = status == 200 ? Node.el(0xC2).str(0x86, id).str(0x85, sms.version)
                : Node.el(0xC7).str(0x87, status == 486 ? "sms-send-time-range-out" : null);
        c.send(Packet.reply(p, status).body(Node.el(0xC0).add(body)));
    }

    /** 235: C2{80 id, 81 time, 82 type, 83, 84 names, C3{raw text}, C4{C5{85 uri}...}}; 200 C2{80 id, 86 version}. */
    private void update(ClientConnection c, Packet p) throws IOException {
        User u = c.user();
        Node c2 = p.tree().find(0xC2);
        String id = c2 == null ? null : c2.get(0x80);
        User.ScheduledSms edited = new User.ScheduledSms(id);
        int status = fill(u, edited, c2, 0x81, 0x84, 0x85);
        User.ScheduledSms sms = null;
        if (status == 200) {
            synchronized (server.state()) {
                sms = find(u, id);
                if (sms == null) {
                    status = 404;
                } else {
                    sms.time = edited.time;
                    sms.names = edited.names;
                    sms.text = edited.text;
                    sms.recipients = edited.recipients;
                    sms.version++;
                    u.scheduledVersion++;
                }
            }
        }
        Node body = status == 200 ? Node.el(0xC2).str(0x80, id).str(0x86, sms.version)
                : Node.el(0xC6).str(0x87, status == 486 ? "sms-send-time-range-out" : null);
        c.send(Packet.reply(p, status).body(Node.el(0xC0).add(body)));
    }

    /**
     * Fills sms from the C2 of a 231/235 body (time, names and recipients' URIs under the tags given,
     * the text in C3); 401 when not logged in, 400 without time, text or recipient, 486 for a time
     * that has passed.
     */
    private int fill(User u, User.ScheduledSms sms, Node c2, int timeTag, int namesTag, int uriTag) {
        if (u == null) {
            return 401;
        }
        if (c2 == null) {
            return 400;
        }
        Node textNode = c2.find(0xC3);
        Node list = c2.find(0xC4);
        sms.time = c2.get(timeTag);
        sms.names = c2.get(namesTag) == null ? "" : c2.get(namesTag);
        sms.text = textNode == null ? null : textNode.name;
        if (list != null) {
            sms.recipients.addAll(list.values(uriTag));
        }
        long when = millis(sms.time);
        if (when < 0 || sms.text == null || sms.text.length() == 0 || sms.recipients.isEmpty()) {
            return 400;
        }
        return when <= System.currentTimeMillis() ? 486 : 200;
    }

    /** 232: C2{80 version, 82 page size, C3{83 id, 80 version}...} of the user's pending SMS. */
    private void list(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node c2 = Node.el(0xC2);
        synchronized (server.state()) {
            c2.str(0x80, u.scheduledVersion).str(0x82, PAGE_SIZE);
            for (User.ScheduledSms sms : u.scheduledSms) {
                c2.add(Node.el(0xC3).str(0x83, sms.id).str(0x80, sms.version));
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(c2)));
    }

    /**
     * 233: C2{C3{80 id}...}; 200 C2{C3{80 id, 81 version, 82 time, 84 names, C4{raw text},
     * C5{C6{86 uri}...}}...} for those that are still pending.
     */
    private void details(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        Node c2 = Node.el(0xC2);
        synchronized (server.state()) {
            for (String id : p.tree().values(0x80)) {
                User.ScheduledSms sms = find(u, id);
                if (sms == null) {
                    continue;
                }
                Node to = Node.el(0xC5);
                for (String r : sms.recipients) {
                    to.add(Node.el(0xC6).str(0x86, r));
                }
                c2.add(Node.el(0xC3).str(0x80, sms.id).str(0x81, sms.version).str(0x82, sms.time).str(0x84, sms.names)
                        .add(Node.el(0xC4).raw(sms.text)).add(to));
            }
        }
        c.send(Packet.reply(p, 200).body(Node.el(0xC0).add(c2)));
    }

    /** 234: C2{C3{80 id}...}; 200 C2{C3{80 id}...}, 404 for another's or an unknown id, 409 once sent. */
    private void cancel(ClientConnection c, Packet p) throws IOException {
        User u = c.user(p);
        if (u == null) {
            return;
        }
        int status = 200;
        Node c2 = Node.el(0xC2);
        synchronized (server.state()) {
            List<String> wanted = p.tree().values(0x80);
            for (String id : wanted) {
                if (find(u, id) == null) {
                    status = sent.contains(id) ? 409 : 404;
                }
            }
            if (status == 200) {
                for (String id : wanted) {
                    u.scheduledSms.remove(find(u, id));
                    c2.add(Node.el(0xC3).str(0x80, id));
                }
                u.scheduledVersion++;
            }
        }
        c.send(Packet.reply(p, status).body(Node.el(0xC0).add(c2)));
    }

    /** Checks every second for scheduled SMS whose time has come, while there are any. */
    private synchronized void startTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer("standin-sms", true);
        timer.schedule(new TimerTask() {
            public void run() {
                if (!sendDue()) {
                    synchronized (SmsArea.this) {
                        cancel();
                        timer = null;
                    }
                }
            }
        }, 1000, 1000);
    }

    /** Sends the SMS that are due; false when none is left waiting. */
    private boolean sendDue() {
        State s = server.state();
        List<Object[]> due = new ArrayList<Object[]>();
        List<Pushes.Out> receipts = new ArrayList<Pushes.Out>();
        boolean waiting = false;
        long now = System.currentTimeMillis();
        synchronized (s) {
            for (User u : s.users()) {
                for (Iterator<User.ScheduledSms> it = u.scheduledSms.iterator(); it.hasNext();) {
                    User.ScheduledSms sms = it.next();
                    if (millis(sms.time) > now) {
                        waiting = true;
                        continue;
                    }
                    it.remove();
                    u.scheduledVersion++;
                    sent.add(sms.id);
                    List<User> to = new ArrayList<User>();
                    for (String r : sms.recipients) {
                        User t = s.byAddress(r);
                        if (t != null && t.subscribed) {
                            to.add(t);
                        }
                    }
                    Pushes.tell(s, u, 131, Node.el(0xC0).add(Node.el(0xC1).str(0x80, "ScheduleSmsReceipt")
                            .add(Node.el(0xC3).str(0x81, sms.id).str(0x82, sms.time)
                                    .raw("定时短信已发送给" + sms.names + "：" + sms.text))), receipts);
                    due.add(new Object[] {u, sms, to});
                }
            }
        }
        for (Object[] d : due) {
            User from = (User) d[0];
            User.ScheduledSms sms = (User.ScheduledSms) d[1];
            @SuppressWarnings("unchecked")
            List<User> to = (List<User>) d[2];
            for (User t : to) {
                server.chat().deliverSms(from, t, sms.text);
            }
            server.log("sent scheduled SMS " + sms.id + " of " + from + " to " + to);
        }
        Pushes.send(receipts);
        return waiting;
    }

    private static User.ScheduledSms find(User u, String id) {
        for (User.ScheduledSms sms : u.scheduledSms) {
            if (sms.id.equals(id)) {
                return sms;
            }
        }
        return null;
    }

    /** A UTC time as the app writes it ("2026-5-1 9:30:00") in ms, or -1. */
    static long millis(String time) {
        if (time == null) {
            return -1;
        }
        SimpleDateFormat f = new SimpleDateFormat("y-M-d H:m:s");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        try {
            return f.parse(time.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- SMS treasury

    /**
     * 237: {@code <args><client .../><tab id pageindex pagesize/></args>} → {@code <results>} with a
     * {@code <tab id name msgcount>} per tab; the tab asked for holds {@code <msg code>text</msg>} of
     * the page asked for.
     */
    private void treasury(HttpSide.Call call) throws IOException {
        Map<String, String> tab = Xml.element(call.bodyText(), "tab");
        int tabNo = number(tab == null ? null : tab.get("id"), 1);
        int page = number(tab == null ? null : tab.get("pageindex"), 1);
        int size = number(tab == null ? null : tab.get("pagesize"), PAGE_SIZE);
        if (tabNo > tabs.size() || tabs.isEmpty()) {
            call.replyXml(404, "<results/>");
            return;
        }
        StringBuilder xml = new StringBuilder("<results>");
        for (int i = 0; i < tabs.size(); i++) {
            List<String[]> all = texts.get(i);
            xml.append("<tab id=\"").append(i + 1).append("\" name=\"").append(Xml.esc(tabs.get(i)))
                    .append("\" msgcount=\"").append(all.size()).append("\">");
            if (i + 1 == tabNo) {
                for (int j = (page - 1) * size; j < all.size() && j < page * size; j++) {
                    xml.append("<msg code=\"").append(Xml.esc(all.get(j)[0])).append("\">")
                            .append(Xml.esc(all.get(j)[1])).append("</msg>");
                }
            }
            xml.append("</tab>");
        }
        call.replyXml(200, xml.append("</results>").toString());
    }

    private static int number(String s, int otherwise) {
        int n = Node.number(s, otherwise);
        return n > 0 ? n : otherwise;
    }
}
