package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Packet;

/**
 * The chat jobs (JOBS.md 22, 23, 38, 39, 51-54, 56, 57, 59-61, 63-65) on one app: Alice on the phone,
 * her buddies Bob and Dave online as second clients (Peer), Carol offline, Tom a number without the
 * service; Eve a stranger. The stand-in relays (INVITE, MESSAGE, SMS, BYE) and keeps the roamed history.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatTest {
    static standin.Server server;
    static standin.User alice, bob, carol, dave, tom, eve;
    static Peer bobApp, daveApp;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        synchronized (server.state()) {
            alice = server.state().addUser("13800000001", "Alice");
            bob = server.state().addUser("13800000002", "Bob");
            carol = server.state().addUser("13800000003", "Carol");
            dave = server.state().addUser("13800000004", "Dave");
            tom = server.state().addUser("13800000005", "Tom");
            tom.subscribed = false; // a number without the service: Alice's buddy as tel:<number>
            eve = server.state().addUser("13800000006", "Eve");
            for (standin.User u : new standin.User[] {bob, carol, dave, tom}) server.state().makeBuddies(alice, u);
        }
        bobApp = Peer.login(server, bob.mobile);
        phone = Phone.loggedIn(server, alice.mobile);
        // the first login shows the suggestions (fewer than three buddies online) and the welcome guide
        phone.waitFor(() -> {
            if (phone.onPage("AddFriendPage2") && "跳过".equals(Phone.call(phone.page(), "getRightText"))) soft("跳过");
            if (phone.onPage("WhatsNewPage")) soft("确定");
            return phone.onPage("BuddyListPage");
        }, 8000);
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
        daveApp = Peer.login(server, dave.mobile);
        assertTrue(phone.waitFor(() -> (Integer) Phone.field(contact(dave), "category") > 0, 3000));
        // the day's weather (job 50) pops up once enough buddies are online: skip it
        if (phone.waitFor(() -> (Integer) Phone.call(Phone.field(phone.home(), "floaters"), "getChildCount") > 0, 3000)) soft("跳过");
    }

    @BeforeEach
    void forgetOldPackets() {
        bobApp.clear();
        daveApp.clear();
    }

    @AfterAll
    static void stop() {
        bobApp.close();
        daveApp.close();
        server.stop();
    }

    // ---------------------------------------------------------------- jobs

    /** Job 22 + 53: "发送消息" on a buddy opens the chat; an empty text sends nothing; a text reaches him. */
    @Test
    @Order(1)
    void sendAChatMessageToABuddy() throws Exception {
        buddyMenu(bob, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        Packet invite = bobApp.await(5, 0, 3000);
        assertEquals(alice.uri, invite.get(26));
        write("", "发送");
        assertTrue(phone.current() instanceof TextBox, "an empty text stays in the box");
        write("hi Bob", "发送");
        Packet m = bobApp.await(6, 0, 3000);
        assertEquals("hi Bob", m.tree().name);
        assertEquals(invite.get(20), m.get(20));
        say(bobApp, Long.parseLong(m.get(20)), alice.uri, "hi Alice");
        assertTrue(phone.waitFor(() -> texts(chat()).contains("hi Alice"), 3000), texts(chat()).toString());
        assertEquals(List.of("hi Bob", "hi Alice"), texts(chat()));
    }

    /** Job 51: a buddy's chat arrives; the open-chats page (key 5) shows it with its unread count; OK opens it. */
    @Test
    @Order(2)
    void openChatsShowUnreadCounts() throws Exception {
        home();
        long call = invite(daveApp, alice.uri);
        say(daveApp, call, alice.uri, "one");
        say(daveApp, call, alice.uri, "two");
        assertTrue(phone.waitFor(() -> session(dave.uri) != null && texts(session(dave.uri)).size() == 2
                && (Integer) Phone.field(phone.home(), "unreadCount") == 2, 3000));
        phone.key('5');
        assertTrue(phone.onPage("ChatWindowPage"));
        Object item = Phone.call(Phone.field(phone.page(), "chatList"), "getSelectedItem");
        Object top = Phone.field(item, "message");
        assertEquals(dave.uri, Phone.call(top, "getPrimaryKey"));
        assertEquals(2, Phone.call(top, "getUnreadCount"));
        for (int i = 0; i < 3 && !phone.onPage("ChatPage"); i++) {
            phone.key(Phone.FIRE);
            phone.waitFor(() -> phone.onPage("ChatPage"), 1000);
        }
        assertTrue(phone.onPage("ChatPage"), "page " + phone.page());
        assertEquals(dave.uri, Phone.call(chat(), "getPrimaryKey"));
        assertEquals(0, Phone.call(chat(), "getUnreadCount"));
    }

    /** Job 52: "关闭聊天" ends one chat (the peer hears "Bye"); "关闭所有" after the confirmation ends the rest. */
    @Test
    @Order(3)
    void closeOneChatThenAll() throws Exception {
        home();
        phone.key(Phone.LEFT); // the 聊天 tab
        assertTrue(phone.onPage("ChatWindowPage"), "page " + phone.page());
        Object list = Phone.field(phone.page(), "chatList");
        Object first = Phone.field(Phone.call(list, "getSelectedItem"), "message");
        String peer = (String) Phone.call(first, "getPrimaryKey");
        Peer peerApp = peer.equals(bob.uri) ? bobApp : daveApp;
        soft("选项");
        menu("关闭聊天");
        assertTrue(phone.waitFor(() -> session(peer) == null, 2000));
        Packet bye = awaitEvent(peerApp, "Bye");
        assertNotNull(bye);
        soft("选项");
        menu("关闭所有");
        soft("确定");
        assertTrue(phone.waitFor(() -> sessions().isEmpty(), 3000), sessions().toString());
        assertNotNull(awaitEvent(peerApp == bobApp ? daveApp : bobApp, "Bye"));
    }

    /** Job 23: "…短信" on a buddy opens an SMS chat (type 3); the text goes as an SMS (319) and reaches him as a message. */
    @Test
    @Order(4)
    void sendAnSmsToABuddy() throws Exception {
        buddyMenu(bob, "…短信");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        assertEquals(3, Phone.call(chat(), "getType"));
        write("sms to Bob", "发送");
        Packet m = bobApp.await(6, 0, 3000);
        assertEquals("sms to Bob", m.tree().name);
        assertEquals(alice.uri, m.get(26));
        assertNull(bobApp.await(5, 0, 300), "an SMS opens no dialog");
    }

    /** Job 57: the toolbar's SMS button switches the chat between message (1) and SMS (3). */
    @Test
    @Order(5)
    void switchAChatBetweenMessageAndSms() throws Exception {
        Object conv = chat();
        tool(3);
        assertEquals(1, Phone.call(conv, "getType"));
        write("as a message", "发送");
        assertEquals("as a message", bobApp.await(6, 0, 3000).tree().name);
        assertNotNull(bobApp.await(5, 0, 1000), "a message opens a dialog");
        tool(3);
        assertEquals(3, Phone.call(conv, "getType"));
    }

    /** A buddy who is offline: the chat becomes an SMS chat (type 7, 318); the stand-in keeps the text until she logs in. */
    @Test
    @Order(6)
    void aMessageToAnOfflineBuddyWaitsUntilSheLogsIn() throws Exception {
        buddyMenu(carol, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        assertEquals(7, Phone.call(chat(), "getType"));
        write("call me", "发送");
        assertTrue(phone.waitFor(() -> !carol.offlineQueue.isEmpty(), 3000));
        try (Peer carolApp = Peer.login(server, carol.mobile)) {
            Packet m = carolApp.await(6, 0, 3000);
            assertEquals("call me", m.tree().name);
            assertEquals(alice.uri, m.get(26));
        }
    }

    /** Job 54: "添加表情" in the text box opens the emoticons; "确定" puts the chosen one at the caret and returns. */
    @Test
    @Order(7)
    void insertAnEmoticon() throws Exception {
        buddyMenu(bob, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        write("smile ", "添加表情");
        assertTrue(phone.onPage("EmoticonPage"), "page " + phone.page());
        phone.key(Phone.RIGHT);
        soft("确定");
        assertTrue(phone.waitFor(() -> phone.current() instanceof TextBox, 2000));
        assertEquals("smile ;)", ((TextBox) phone.current()).getString());
        phone.command("发送");
        assertEquals("smile ;)", awaitMessage(bobApp).tree().name);
    }

    /** Job 60: "复制" on a message of the chat (its header line and text), then "粘贴" in the text box inserts it. */
    @Test
    @Order(8)
    void copyAMessageAndPasteIt() throws Exception {
        phone.key(Phone.UP);
        soft("选项");
        menu("复制");
        String pasted = write("re: ", "粘贴").getString();
        assertTrue(pasted.startsWith("re: Alice [") && pasted.endsWith("]\r\nsmile ;)"), pasted);
        write(pasted, "发送");
        assertEquals(pasted, awaitMessage(bobApp).tree().name);
    }

    /** Job 38: 多人操作 → 多人聊天, two buddies picked: one chat with both; a text reaches each. */
    @Test
    @Order(9)
    void startAMultiPersonChat() throws Exception {
        home();
        soft("选项");
        menu("多人操作");
        menu("多人聊天");
        assertTrue(phone.onPage("ContactSelectForm"));
        pick(bob.uri, dave.uri);
        soft("确定");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        for (Peer p : new Peer[] {bobApp, daveApp}) {
            String sdp = p.await(5, 0, 3000).tree().name;
            assertTrue(sdp.contains("a=user:" + bob.uri) && sdp.contains("a=user:" + dave.uri), sdp);
        }
        assertEquals(2, Phone.call(chat(), "getEntryCount"));
        write("hi both", "发送");
        assertEquals("hi both", awaitMessage(bobApp).tree().name);
        assertEquals("hi both", awaitMessage(daveApp).tree().name);
    }

    /** Job 56: the toolbar's 多人聊天 invites one more buddy into the chat (321 on its call id): all hear she entered. */
    @Test
    @Order(10)
    void inviteOneMoreIntoTheChat() throws Exception {
        try (Peer carolApp = Peer.login(server, carol.mobile)) {
            Object conv = chat();
            assertTrue(phone.waitFor(() -> (Integer) Phone.field(contact(carol), "category") > 0, 3000));
            tool(2);
            assertTrue(phone.onPage("ContactSelectForm"));
            pick(carol.uri);
            soft("确定");
            assertTrue(phone.onPage("ChatPage"));
            String sdp = carolApp.await(5, 0, 3000).tree().name;
            assertTrue(sdp.contains("a=user:" + bob.uri) && sdp.contains("a=user:" + dave.uri), sdp);
            assertEquals(carol.uri, awaitEvent(bobApp, "UserEntered").tree().get(0xC4, 0x81));
            assertTrue(phone.waitFor(() -> (Integer) Phone.call(conv, "getEntryCount") == 3, 3000));
            write("hi all", "发送");
            assertEquals("hi all", awaitMessage(carolApp).tree().name);
            assertEquals("hi all", awaitMessage(daveApp).tree().name);
            assertEquals("hi all", awaitMessage(bobApp).tree().name);
        }
    }

    /**
     * Jobs 39 + 59: 群发短信 to two buddies (type 6); "插入群发称呼" puts "{称呼}" at the caret and opens the
     * salutations, one name each (Dave's changed); each buddy gets the text with his own salutation.
     */
    @Test
    @Order(11)
    void groupSmsWithSalutations() throws Exception {
        home();
        soft("选项");
        menu("群发短信");
        assertTrue(phone.onPage("ContactSelectForm"));
        pick(bob.uri, dave.uri);
        soft("确定");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage") && (Integer) Phone.call(chat(), "getType") == 6, 3000));
        write("Hi ", "插入群发称呼");
        assertTrue(phone.onPage("GroupCallPage"), "page " + phone.page());
        Object[] rows = (Object[]) Phone.field(phone.page(), "contacts");
        for (int i = 0; i < rows.length && !dave.uri.equals(Phone.field(rows[i], "uri")); i++) phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        ((TextBox) phone.current()).setString("老D");
        phone.command("确定");
        soft("确定");
        assertTrue(phone.waitFor(() -> phone.current() instanceof TextBox, 2000));
        assertEquals("Hi {称呼}", ((TextBox) phone.current()).getString());
        write("Hi {称呼}!", "发送");
        assertEquals("Hi Bob!", awaitMessage(bobApp).tree().name);
        assertEquals("Hi 老D!", awaitMessage(daveApp).tree().name);
    }

    /** Job 65: on the history page's roaming tab, "免费开通" switches roaming on (343, confirmed by NOTIFY 49). */
    @Test
    @Order(12)
    void switchHistoryRoamingOn() throws Exception {
        buddyMenu(bob, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        tool(5);
        assertTrue(phone.onPage("ChatHistoryPage"), "page " + phone.page());
        phone.key(Phone.RIGHT);
        soft("免费开通");
        assertTrue(phone.waitFor(() -> "选项".equals(Phone.call(phone.page(), "getLeftText")), 3000));
        assertTrue(alice.roaming);
        assertTrue((Boolean) Phone.field(phone.page(), "cartoonEnabled"));
    }

    /** Job 63: the buddy's messages show in the local log and, 25 of them, on two roaming pages (下一页 / 上一页); 复制 copies one. */
    @Test
    @Order(13)
    void chatHistoryLocalAndRoamingPages() throws Exception {
        home();
        long call = invite(bobApp, alice.uri);
        for (int i = 1; i <= 25; i++) say(bobApp, call, alice.uri, "m" + i);
        assertTrue(phone.waitFor(() -> session(bob.uri) != null && texts(session(bob.uri)).contains("m25"), 5000));
        buddyMenu(bob, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        tool(5);
        assertTrue(bubbles("localList").contains("m25"), bubbles("localList").toString());
        phone.key(Phone.RIGHT);
        assertTrue(phone.waitFor(() -> "选项".equals(Phone.call(phone.page(), "getLeftText")), 3000));
        List<String> newest = bubbles("cartoonList");
        assertEquals(20, newest.size());
        assertTrue(newest.contains("m6") && newest.contains("m25") && !newest.contains("m5"), newest.toString());
        soft("选项");
        menu("下一页");
        assertTrue(phone.waitFor(() -> bubbles("cartoonList").equals(List.of("m1", "m2", "m3", "m4", "m5")), 3000),
                bubbles("cartoonList").toString());
        soft("选项");
        menu("上一页");
        assertTrue(phone.waitFor(() -> bubbles("cartoonList").equals(newest), 3000), bubbles("cartoonList").toString());
        bubbleMenu("复制");
        String copied = (String) phone.sfield("ChatPage", "clipboard");
        assertTrue(copied.startsWith("Bob [") && newest.contains(copied.substring(copied.indexOf('\n') + 1)), copied);
    }

    /** Job 64: "删除本条" deletes a roamed message on the stand-in (242) and a local one (239); "删除所有" empties the local log (238). */
    @Test
    @Order(14)
    void deleteHistoryRecords() throws Exception {
        int roamed = alice.roamed.size();
        bubbleMenu("删除本条");
        soft("确定");
        assertTrue(phone.waitFor(() -> alice.roamed.size() == roamed - 1, 3000));
        phone.key(Phone.LEFT);
        int local = bubbles("localList").size();
        soft("选项");
        menu("删除本条");
        soft("确定");
        assertTrue(phone.waitFor(() -> bubbles("localList").size() == local - 1, 3000));
        soft("选项");
        menu("删除所有");
        soft("确定");
        assertTrue(phone.waitFor(() -> Phone.call(agent(), "findAccount", bob.userId, 17) == null, 3000));
        assertTrue(bubbles("localList").isEmpty());
    }

    /** Job 65: "关闭漫游" (after the confirmation) switches roaming off (344, NOTIFY 50); the stand-in drops what it kept. */
    @Test
    @Order(15)
    void switchHistoryRoamingOff() throws Exception {
        phone.key(Phone.RIGHT);
        assertTrue(phone.waitFor(() -> "选项".equals(Phone.call(phone.page(), "getLeftText")), 3000));
        soft("选项");
        menu("关闭漫游");
        soft("确定");
        assertTrue(phone.waitFor(() -> "免费开通".equals(Phone.call(phone.page(), "getLeftText")), 3000));
        assertTrue(!alice.roaming && alice.roamed.isEmpty());
    }

    /**
     * Job 61: from a chat, 选项 offers the buddy's profile (313, ContactInfoPage) and closing the chat
     * (315, he hears "Bye"); with a number without the service, a call (platformRequest tel:); with a
     * stranger, adding him (AddFriendPage).
     */
    @Test
    @Order(16)
    void chatMenuProfileCloseCallAndAdd() throws Exception {
        buddyMenu(bob, "发送消息");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        soft("选项");
        menu("查看资料");
        assertTrue(phone.waitFor(() -> phone.onPage("ContactInfoPage"), 3000), "page " + phone.page());
        soft("返回");
        assertTrue(phone.onPage("ChatPage"), "page " + phone.page());
        soft("选项");
        menu("关闭聊天");
        assertNotNull(awaitEvent(bobApp, "Bye"));
        assertTrue(phone.waitFor(() -> session(bob.uri) == null, 2000));

        buddyMenu(tom, "…短信");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        soft("选项");
        menu("拨打电话");
        soft("确定");
        assertTrue(phone.platformRequests.contains("tel:" + tom.mobile), phone.platformRequests.toString());

        try (Peer eveApp = Peer.login(server, eve.mobile)) {
            home();
            say(eveApp, invite(eveApp, alice.uri), alice.uri, "hello, I'm Eve");
            assertTrue(phone.waitFor(() -> session(eve.uri) != null && !texts(session(eve.uri)).isEmpty(), 3000));
            phone.key(Phone.LEFT); // the 聊天 tab
            assertTrue(phone.onPage("ChatWindowPage"), "page " + phone.page());
            Object list = Phone.field(phone.page(), "chatList");
            for (int i = 0; i < 10 && !eve.uri.equals(Phone.call(Phone.field(Phone.call(list, "getSelectedItem"), "message"), "getPrimaryKey")); i++) {
                phone.key(Phone.DOWN);
            }
            for (int i = 0; i < 3 && !phone.onPage("ChatPage"); i++) {
                phone.key(Phone.FIRE);
                phone.waitFor(() -> phone.onPage("ChatPage"), 1000);
            }
            assertEquals(eve.uri, Phone.call(chat(), "getPrimaryKey"));
            soft("选项");
            menu("加为好友");
            assertTrue(phone.waitFor(() -> phone.onPage("AddFriendPage"), 2000), "page " + phone.page());
        }
    }

    /** A number without the service (a tel: buddy): the SMS is answered 404 and the app says the receiver doesn't exist. */
    @Test
    @Order(17)
    void anSmsToANumberWithoutTheServiceFails() throws Exception {
        buddyMenu(tom, "…短信");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatPage"), 3000));
        write("are you there?", "发送");
        assertTrue(phone.waitFor(() -> session("sip:-111111") != null
                && texts(session("sip:-111111")).toString().contains("短信的接受者不存在"), 3000),
                String.valueOf(session("sip:-111111")));
        assertTrue(tom.offlineQueue.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** OK on the focused history bubble (a second time opens its menu) and the item. */
    static void bubbleMenu(String item) {
        Object fl = Phone.field(phone.home(), "floaters");
        for (int i = 0; i < 3 && (Integer) Phone.call(fl, "getChildCount") == 0; i++) phone.key(Phone.FIRE);
        menu(item);
    }

    /** The texts of the message bubbles of a history page's list. */
    static List<String> bubbles(String list) {
        Object l = Phone.field(phone.page(), list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < (Integer) Phone.call(l, "getChildCount"); i++) {
            Object c = Phone.call(l, "getChild", i);
            if (c.getClass().getSimpleName().equals("ImageMessageItem")) {
                String t = (String) Phone.call(c, "getText");
                out.add(t.substring(t.indexOf('\n') + 1));
            }
        }
        return out;
    }

    /** The app's stored contact of this user. */
    static Object contact(standin.User u) {
        return Phone.call(agent(), "findContact", u.uri);
    }

    /** On the contact picker: opens the rows and ticks the contacts of these URIs (each once). */
    static void pick(String... uris) {
        Object list = Phone.field(phone.page(), "listView");
        List<String> want = new ArrayList<>(List.of(uris));
        for (int guard = 0; guard < 80 && !want.isEmpty(); guard++) {
            Vector<?> rows = (Vector<?>) Phone.field(list, "entries");
            int r = (Integer) Phone.field(list, "selectedIndex");
            Object row = rows.get(r);
            Vector<?> items = (Vector<?>) Phone.field(row, "items");
            int i = (Integer) Phone.field(row, "selectedIndex");
            if (i == -1 && r > 0 && !(Boolean) Phone.field(row, "expanded") && !items.isEmpty()) {
                phone.key(Phone.RIGHT);
                continue;
            }
            if (i >= 0 && want.remove((String) Phone.field(Phone.field(items.get(i), "source"), "uri"))) phone.key(Phone.FIRE);
            phone.key(Phone.DOWN);
        }
        assertTrue(want.isEmpty(), "not offered: " + want);
    }

    /** The next MESSAGE the peer gets (answering INVITEs and skipping notices on the way). */
    static Packet awaitMessage(Peer p) {
        return p.await(6, 0, 3000);
    }

    /** On a chat page: moves to the toolbar's icon row, to icon i (0 emoticon ... 5 history) and presses OK. */
    static void tool(int i) {
        Object bar = Phone.field(phone.page(), "toolbar");
        if ((Integer) Phone.field(bar, "focusArea") == 0) phone.key(Phone.DOWN);
        for (int n = 0; n < 6 && (Integer) Phone.field(bar, "focusIndex") != i; n++) phone.key(Phone.RIGHT);
        assertEquals(i, Phone.field(bar, "focusIndex"), "toolbar icon " + i + " is off");
        phone.key(Phone.FIRE);
    }

    /** Presses the soft key with this label: the dialog's on top, else the page's. */
    static void soft(String label) {
        Object fl = Phone.field(phone.home(), "floaters");
        int n = (Integer) Phone.call(fl, "getChildCount");
        Object top = n == 0 ? null : Phone.call(fl, "getChild", n - 1);
        Object pg = top != null && top.getClass().getSimpleName().equals("ConfirmDialog") ? top : phone.page();
        if (pg == top) {
            phone.key(label.equals(Phone.field(top, "leftLabel")) ? Phone.SOFT1 : Phone.SOFT2);
            return;
        }
        if (label.equals(Phone.call(pg, "getLeftText"))) phone.key(Phone.SOFT1);
        else if (label.equals(Phone.call(pg, "getRightText"))) phone.key(Phone.SOFT2);
        else throw new AssertionError("no soft key " + label + " on " + pg);
    }

    /** Picks an item of the popup menu or dialog on top: the exact label, or "…x" for the one ending in x. */
    static void menu(String label) {
        Object fl = Phone.field(phone.home(), "floaters");
        Object m = Phone.call(fl, "getChild", (Integer) Phone.call(fl, "getChildCount") - 1);
        Vector<?> items = (Vector<?>) Phone.field(m, "items");
        for (int i = 0; i < items.size(); i++) {
            String s = (String) Phone.field(items.get(i), "url");
            if (label.startsWith("…") ? s.endsWith(label.substring(1)) : s.equals(label)) {
                while ((Integer) Phone.field(m, "selectedIndex") != i) phone.key(Phone.DOWN);
                phone.key(Phone.FIRE);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** Back to the buddy list with the right soft key (返回). */
    static void home() {
        for (int i = 0; i < 5 && !phone.onPage("BuddyListPage"); i++) {
            if (phone.current() instanceof TextBox) phone.command("返回");
            else phone.key(Phone.SOFT2);
        }
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
    }

    /** On the buddy list, moves to the buddy (opening groups on the way), presses OK and picks the menu item. */
    static void buddyMenu(standin.User buddy, String item) {
        home();
        Object view = Phone.field(phone.page(), "buddyList");
        for (int i = 0; i < 40 && ((Integer) Phone.field(view, "m_groupIndex") > 0 || Phone.call(view, "getFocusedContact") != null); i++) {
            phone.key(Phone.UP);
        }
        for (int i = 0; i < 40; i++) {
            Object c = Phone.call(view, "getFocusedContact");
            if (c != null && (buddy.subscribed ? buddy.uri : "tel:" + buddy.mobile).equals(Phone.field(c, "uri"))) {
                phone.key(Phone.FIRE);
                menu(item);
                return;
            }
            Object g = ((Vector<?>) Phone.field(view, "groups")).get((Integer) Phone.field(view, "m_groupIndex"));
            boolean closed = c == null && !(Boolean) Phone.field(g, "expanded") && !((Vector<?>) Phone.field(g, "children")).isEmpty();
            phone.key(closed ? Phone.FIRE : Phone.DOWN);
        }
        throw new AssertionError("buddy not found: " + buddy);
    }

    /** On a chat page: OK opens the text box; the text is typed and the command fired. Returns the box. */
    static TextBox write(String text, String command) {
        for (int i = 0; i < 3 && !(phone.current() instanceof TextBox); i++) {
            Object bar = Phone.field(phone.page(), "toolbar");
            if (Phone.call(phone.page(), "getCurrentItem") != bar) phone.key(Phone.DOWN);
            if ((Integer) Phone.field(bar, "focusArea") == 1) phone.key(Phone.UP);
            phone.key(Phone.FIRE);
            phone.waitFor(() -> phone.current() instanceof TextBox, 1000);
        }
        TextBox box = (TextBox) phone.current();
        box.setString(text);
        phone.command(command);
        return box;
    }

    static Object agent() {
        return phone.sfield("cn.com.prinofen.Prinofen", "s_prinofenAgent");
    }

    static List<Object> sessions() {
        List<Object> out = new ArrayList<>();
        Object[] all = (Object[]) Phone.call(agent(), "getAccounts", 5);
        for (int i = 0; all != null && i < all.length; i++) if (all[i] != null) out.add(all[i]);
        return out;
    }

    /** The session whose peer (primary key) is this URI, or null. */
    static Object session(String uri) {
        for (Object s : sessions()) if (uri.equals(Phone.call(s, "getPrimaryKey"))) return s;
        return null;
    }

    /** The session of the chat page shown. */
    static Object chat() {
        return Phone.field(phone.page(), "conversation");
    }

    /** The texts of a session's messages (a system message's first line). */
    static List<String> texts(Object session) {
        List<String> out = new ArrayList<>();
        for (Object m : (Object[]) Phone.call(session, "getMessages")) {
            Object p = Phone.call(m, "getPayload");
            out.add(p instanceof String[] ? ((String[]) p)[0] : (String) p);
        }
        return out;
    }

    // ---------------------------------------------------------------- the second clients

    static long callIds = 600000000L;

    /** A body that is one raw string, as the app writes the SDP of an INVITE and a message text. */
    static byte[] raw(String t) {
        byte[] b = t.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[b.length + 2];
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    /** The peer opens a chat with these URIs (INVITE, Request 321) and returns its call id. */
    static long invite(Peer p, String... uris) throws Exception {
        StringBuilder sdp = new StringBuilder("s=session\r\nm=message\r\n");
        for (String u : uris) sdp.append("a=user:").append(u).append("\r\n");
        long id = ++callIds;
        Packet sent = p.write(Packet.request(5, p.uri).add(26, p.user.sid).add(20, String.valueOf(id)).add(19, "1")
                .body(raw(sdp.toString())));
        assertEquals(200, p.reply(sent, 3000).status);
        return id;
    }

    /** The peer sends a text in the chat of this call id (MESSAGE, Request 317). */
    static void say(Peer p, long callId, String to, String text) throws Exception {
        p.write(Packet.request(6, p.uri).add(26, p.user.sid).add(20, String.valueOf(callId)).add(19, "2")
                .add(29, to).add(17, "text/plain").body(raw(text)));
    }

    /** The next NOTIFY 72 with this event the peer gets (skipping others), or null. */
    static Packet awaitEvent(Peer p, String event) {
        for (Packet n; (n = p.await(3, 72, 3000)) != null; ) {
            if (event.equals(n.tree().get(0xC3, 0x80))) return n;
        }
        return null;
    }
}
