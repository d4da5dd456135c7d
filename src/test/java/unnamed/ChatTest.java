package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
 * The chat jobs on one app: Alice on the phone,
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
        phone = Phone.loggedIn(server, alice.mobile).toBuddyList();
        daveApp = Peer.login(server, dave.mobile);
        phone.until("Dave online", () -> online(dave));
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

    /** "发送消息" on a buddy opens the chat; an empty text sends nothing; a text reaches him. */
    @Test
    @Order(1)
    void sendAChatMessageToABuddy() throws Exception {
        phone.chatWith(bob, "发送消息");
        Packet invite = bobApp.await(5, 0, 10000);
        assertEquals(alice.uri, invite.get(26));
        write("", "发送");
        assertTrue(phone.current() instanceof TextBox, "an empty text stays in the box");
        write("hi Bob", "发送");
        Packet m = bobApp.await(6, 0, 10000);
        assertEquals("hi Bob", m.tree().name);
        assertEquals(invite.get(20), m.get(20));
        bobApp.say(m.get(20), alice.uri, "hi Alice");
        // the page shows his answer below her text (the chat's store may hold them the other way
        // round: the app sends her text before it stores it, and his answer can come in between)
        phone.until("his answer", () -> shown().equals(List.of("hi Bob", "hi Alice"))
                && Phone.texts(phone.chat()).containsAll(List.of("hi Bob", "hi Alice")));
    }

    /** A buddy's chat arrives; the open-chats page (key 5) shows it with its unread count; OK opens it. */
    @Test
    @Order(2)
    void openChatsShowUnreadCounts() throws Exception {
        phone.back();
        String call = invite(daveApp, alice.uri);
        daveApp.say(call, alice.uri, "one");
        daveApp.say(call, alice.uri, "two");
        phone.until("Dave's two texts", () -> phone.session(dave.uri) != null && Phone.texts(phone.session(dave.uri)).size() == 2
                && (Integer) Phone.field(phone.home(), "unreadCount") == 2);
        phone.key('5');
        assertTrue(phone.onPage("ChatWindowPage"));
        Object top = phone.selected();
        assertEquals(dave.uri, Phone.call(top, "getPrimaryKey"));
        assertEquals(2, Phone.call(top, "getUnreadCount"));
        phone.openChat(s -> s == top);
        phone.until("Dave's chat read", () -> phone.onPage("ChatPage") && (Integer) Phone.call(phone.chat(), "getUnreadCount") == 0);
        assertEquals(dave.uri, Phone.call(phone.chat(), "getPrimaryKey"));
    }

    /** "关闭聊天" ends one chat (the peer hears "Bye"); "关闭所有" after the confirmation ends the rest. */
    @Test
    @Order(3)
    void closeOneChatThenAll() throws Exception {
        phone.back();
        phone.key(Phone.LEFT); // the 聊天 tab
        assertTrue(phone.onPage("ChatWindowPage"), "page " + phone.page());
        String peer = (String) Phone.call(phone.selected(), "getPrimaryKey");
        Peer peerApp = peer.equals(bob.uri) ? bobApp : daveApp;
        phone.soft("选项");
        phone.pick("关闭聊天");
        phone.until("the chat closed", () -> phone.session(peer) == null);
        Packet bye = awaitEvent(peerApp, "Bye");
        assertNotNull(bye);
        phone.soft("选项");
        phone.pick("关闭所有");
        phone.soft("确定");
        phone.until("all chats closed", () -> phone.sessions().isEmpty());
        assertNotNull(awaitEvent(peerApp == bobApp ? daveApp : bobApp, "Bye"));
    }

    /** "…短信" on a buddy opens an SMS chat (type 3); the text goes as an SMS (319) and reaches him as a message. */
    @Test
    @Order(4)
    void sendAnSmsToABuddy() throws Exception {
        phone.chatWith(bob, "…短信");
        assertEquals(3, Phone.call(phone.chat(), "getType"));
        write("sms to Bob", "发送");
        Packet m = bobApp.await(6, 0, 10000);
        assertEquals("sms to Bob", m.tree().name);
        assertEquals(alice.uri, m.get(26));
        assertNull(bobApp.await(5, 0, 300), "an SMS opens no dialog");
    }

    /** The toolbar's SMS button switches the chat between message (1) and SMS (3). */
    @Test
    @Order(5)
    void switchAChatBetweenMessageAndSms() throws Exception {
        Object conv = phone.chat();
        phone.tool(3);
        assertEquals(1, Phone.call(conv, "getType"));
        write("as a message", "发送");
        assertEquals("as a message", bobApp.await(6, 0, 10000).tree().name);
        assertNotNull(bobApp.await(5, 0, 1000), "a message opens a dialog");
        phone.tool(3);
        assertEquals(3, Phone.call(conv, "getType"));
    }

    /** A buddy who is offline: the chat becomes an SMS chat (type 7, 318); the stand-in keeps the text until she logs in. */
    @Test
    @Order(6)
    void aMessageToAnOfflineBuddyWaitsUntilSheLogsIn() throws Exception {
        phone.chatWith(carol, "发送消息");
        assertEquals(7, Phone.call(phone.chat(), "getType"));
        write("call me", "发送");
        phone.until("the text kept for Carol", () -> !carol.offlineQueue.isEmpty());
        try (Peer carolApp = Peer.login(server, carol.mobile)) {
            Packet m = carolApp.await(6, 0, 10000);
            assertEquals("call me", m.tree().name);
            assertEquals(alice.uri, m.get(26));
        }
        phone.until("Carol offline again", () -> !online(carol)); // before the buddy list moves her
    }

    /** "添加表情" in the text box opens the emoticons; "确定" puts the chosen one at the caret and returns. */
    @Test
    @Order(7)
    void insertAnEmoticon() throws Exception {
        phone.chatWith(bob, "发送消息");
        write("smile ", "添加表情");
        assertTrue(phone.onPage("EmoticonPage"), "page " + phone.page());
        phone.key(Phone.RIGHT);
        phone.soft("确定");
        assertEquals("smile ;)", phone.textBox().getString());
        phone.command("发送");
        assertEquals("smile ;)", bobApp.await(6, 0, 10000).tree().name);
    }

    /** "复制" on a message of the chat (its header line and text), then "粘贴" in the text box inserts it. */
    @Test
    @Order(8)
    void copyAMessageAndPasteIt() throws Exception {
        phone.key(Phone.UP);
        phone.soft("选项");
        phone.pick("复制");
        String pasted = write("re: ", "粘贴").getString();
        assertTrue(pasted.startsWith("re: Alice [") && pasted.endsWith("]\r\nsmile ;)"), pasted);
        write(pasted, "发送");
        assertEquals(pasted, bobApp.await(6, 0, 10000).tree().name);
    }

    /** 多人操作 → 多人聊天, two buddies picked: one chat with both; a text reaches each. */
    @Test
    @Order(9)
    void startAMultiPersonChat() throws Exception {
        phone.back();
        phone.soft("选项");
        phone.pick("多人操作");
        phone.pick("多人聊天");
        assertTrue(phone.onPage("ContactSelectForm"));
        phone.pickContacts(false, bob.uri, dave.uri);
        phone.soft("确定");
        phone.awaitPage("ChatPage");
        for (Peer p : new Peer[] {bobApp, daveApp}) {
            String sdp = p.await(5, 0, 10000).tree().name;
            assertTrue(sdp.contains("a=user:" + bob.uri) && sdp.contains("a=user:" + dave.uri), sdp);
        }
        assertEquals(2, Phone.call(phone.chat(), "getEntryCount"));
        // both join notices are on the chat page before the user types (they are added by the app's own thread)
        phone.until("both joined", () -> Phone.texts(phone.chat()).stream().filter(t -> t.endsWith("加入了聊天")).count() == 2 && phone.delivered());
        write("hi both", "发送");
        assertEquals("hi both", bobApp.await(6, 0, 10000).tree().name);
        assertEquals("hi both", daveApp.await(6, 0, 10000).tree().name);
    }

    /** The toolbar's 多人聊天 invites one more buddy into the chat (321 on its call id): all hear she entered. */
    @Test
    @Order(10)
    void inviteOneMoreIntoTheChat() throws Exception {
        try (Peer carolApp = Peer.login(server, carol.mobile)) {
            Object conv = phone.chat();
            phone.until("Carol online", () -> online(carol));
            phone.tool(2);
            assertTrue(phone.onPage("ContactSelectForm"));
            phone.pickContacts(false, carol.uri);
            phone.soft("确定");
            assertTrue(phone.onPage("ChatPage"));
            String sdp = carolApp.await(5, 0, 10000).tree().name;
            assertTrue(sdp.contains("a=user:" + bob.uri) && sdp.contains("a=user:" + dave.uri), sdp);
            assertEquals(carol.uri, awaitEvent(bobApp, "UserEntered").tree().get(0xC4, 0x81));
            phone.until("three in the chat", () -> (Integer) Phone.call(conv, "getEntryCount") == 3);
            write("hi all", "发送");
            assertEquals("hi all", carolApp.await(6, 0, 10000).tree().name);
            assertEquals("hi all", daveApp.await(6, 0, 10000).tree().name);
            assertEquals("hi all", bobApp.await(6, 0, 10000).tree().name);
        }
        phone.until("Carol offline again", () -> !online(carol));
    }

    /**
     * 群发短信 to two buddies (type 6); "插入群发称呼" puts "{称呼}" at the caret and opens the
     * salutations, one name each (Dave's changed); each buddy gets the text with his own salutation.
     */
    @Test
    @Order(11)
    void groupSmsWithSalutations() throws Exception {
        phone.back();
        phone.soft("选项");
        phone.pick("群发短信");
        assertTrue(phone.onPage("ContactSelectForm"));
        phone.pickContacts(false, bob.uri, dave.uri);
        phone.soft("确定");
        phone.until("the group SMS chat", () -> phone.onPage("ChatPage") && (Integer) Phone.call(phone.chat(), "getType") == 6);
        write("Hi ", "插入群发称呼");
        assertTrue(phone.onPage("GroupCallPage"), "page " + phone.page());
        Object[] rows = (Object[]) Phone.field(phone.page(), "contacts");
        for (int i = 0; i < rows.length && !dave.uri.equals(Phone.field(rows[i], "uri")); i++) phone.key(Phone.DOWN);
        phone.edit("老D");
        phone.soft("确定");
        assertEquals("Hi {称呼}", phone.textBox().getString());
        write("Hi {称呼}!", "发送");
        assertEquals("Hi Bob!", bobApp.await(6, 0, 10000).tree().name);
        assertEquals("Hi 老D!", daveApp.await(6, 0, 10000).tree().name);
        write("", "插入群发称呼"); // a salutation inserted, then taken out again: the text goes as it is
        phone.soft("确定");
        write("ok", "发送");
        assertEquals("ok", bobApp.await(6, 0, 10000).tree().name);
        assertEquals("ok", daveApp.await(6, 0, 10000).tree().name);
    }

    /** On the history page's roaming tab, "免费开通" switches roaming on (343, confirmed by NOTIFY 49). */
    @Test
    @Order(12)
    void switchHistoryRoamingOn() throws Exception {
        phone.chatWith(bob, "发送消息");
        phone.tool(5);
        assertTrue(phone.onPage("ChatHistoryPage"), "page " + phone.page());
        phone.key(Phone.RIGHT);
        phone.soft("免费开通");
        phone.until("选项", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
        assertTrue(alice.roaming);
        assertTrue((Boolean) Phone.field(phone.page(), "cartoonEnabled"));
    }

    /** The buddy's messages show in the local log and, 25 of them, on two roaming pages (下一页 / 上一页); 复制 copies one. */
    @Test
    @Order(13)
    void chatHistoryLocalAndRoamingPages() throws Exception {
        phone.back();
        String call = invite(bobApp, alice.uri);
        for (int i = 1; i <= 25; i++) bobApp.say(call, alice.uri, "m" + i);
        phone.until("m25 in the local log", () -> { // stored after the chat's own copy
            Object log = Phone.call(phone.agent(), "findAccount", bob.userId, 17);
            List<Object> m = log == null ? List.of() : Phone.copy(Phone.field(log, "messages"));
            return !m.isEmpty() && "m25".equals(Phone.call(m.get(m.size() - 1), "getPayload"));
        });
        phone.chatWith(bob, "发送消息");
        phone.tool(5);
        assertTrue(bubbles("localList").contains("m25"), bubbles("localList").toString());
        phone.key(Phone.RIGHT);
        phone.until("选项", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
        List<String> newest = bubbles("cartoonList");
        assertEquals(20, newest.size());
        assertTrue(newest.contains("m6") && newest.contains("m25") && !newest.contains("m5"), newest.toString());
        phone.soft("选项");
        phone.pick("下一页");
        phone.until("the older page", () -> bubbles("cartoonList").equals(List.of("m1", "m2", "m3", "m4", "m5")));
        phone.soft("选项");
        phone.pick("上一页");
        phone.until("the newer page", () -> bubbles("cartoonList").equals(newest));
        bubbleMenu("复制");
        String copied = (String) phone.sfield("ChatPage", "clipboard");
        assertTrue(copied.startsWith("Bob [") && newest.contains(copied.substring(copied.indexOf('\n') + 1)), copied);
    }

    /** "删除本条" deletes a roamed message on the stand-in (242) and a local one (239); "删除所有" empties the local log (238). */
    @Test
    @Order(14)
    void deleteHistoryRecords() throws Exception {
        int roamed = alice.roamed.size();
        bubbleMenu("删除本条");
        phone.soft("确定");
        // the app fetches the roamed page again after the delete: "选项" once it is back
        phone.until("the roamed record gone", () -> alice.roamed.size() == roamed - 1
                && "选项".equals(Phone.call(phone.page(), "getLeftText")));
        phone.key(Phone.LEFT);
        int local = bubbles("localList").size();
        phone.soft("选项");
        phone.pick("删除本条");
        phone.soft("确定");
        phone.until("the local record deleted", () -> bubbles("localList").size() == local - 1);
        phone.soft("选项");
        phone.pick("删除所有");
        phone.soft("确定");
        phone.until("the local log deleted", () -> Phone.call(phone.agent(), "findAccount", bob.userId, 17) == null);
        assertTrue(bubbles("localList").isEmpty());
    }

    /** "关闭漫游" (after the confirmation) switches roaming off (344, NOTIFY 50); the stand-in drops what it kept. */
    @Test
    @Order(15)
    void switchHistoryRoamingOff() throws Exception {
        phone.key(Phone.RIGHT);
        phone.until("选项", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
        phone.soft("选项");
        phone.pick("关闭漫游");
        phone.soft("确定");
        phone.until("免费开通", () -> "免费开通".equals(Phone.call(phone.page(), "getLeftText")));
        assertTrue(!alice.roaming && alice.roamed.isEmpty());
    }

    /**
     * From a chat, 选项 offers the buddy's profile (313, ContactInfoPage) and closing the chat
     * (315, he hears "Bye"); with a number without the service, a call (platformRequest tel:); with a
     * stranger, adding him (AddFriendPage).
     */
    @Test
    @Order(16)
    void chatMenuProfileCloseCallAndAdd() throws Exception {
        phone.chatWith(bob, "发送消息");
        phone.soft("选项");
        phone.pick("查看资料");
        phone.awaitPage("ContactInfoPage");
        phone.soft("返回");
        assertTrue(phone.onPage("ChatPage"), "page " + phone.page());
        phone.soft("选项");
        phone.pick("关闭聊天");
        assertNotNull(awaitEvent(bobApp, "Bye"));
        phone.until("the chat closed", () -> phone.session(bob.uri) == null);

        phone.chatWith(tom, "…短信");
        phone.soft("选项");
        phone.pick("拨打电话");
        phone.soft("确定");
        assertTrue(phone.platformRequests.contains("tel:" + tom.mobile), phone.platformRequests.toString());

        try (Peer eveApp = Peer.login(server, eve.mobile)) {
            phone.back();
            eveApp.say(invite(eveApp, alice.uri), alice.uri, "hello, I'm Eve");
            phone.until("Eve's text", () -> phone.session(eve.uri) != null && !Phone.texts(phone.session(eve.uri)).isEmpty());
            phone.key(Phone.LEFT); // the 聊天 tab
            phone.openChat(s -> eve.uri.equals(Phone.call(s, "getPrimaryKey")));
            phone.awaitPage("ChatPage");
            assertEquals(eve.uri, Phone.call(phone.chat(), "getPrimaryKey"));
            phone.soft("选项");
            phone.pick("加为好友");
            phone.awaitPage("AddFriendPage");
        }
    }

    /** A number without the service (a tel: buddy): the SMS is answered 404 and the app says the receiver doesn't exist. */
    @Test
    @Order(17)
    void anSmsToANumberWithoutTheServiceFails() throws Exception {
        phone.chatWith(tom, "…短信");
        write("are you there?", "发送");
        phone.until("the failure notice", () -> phone.session("sip:-111111") != null
                && Phone.texts(phone.session("sip:-111111")).toString().contains("短信的接受者不存在"));
        assertTrue(tom.offlineQueue.isEmpty());
    }

    /** The next start brings the group SMS chat back, without a member deleted meanwhile; after 切换帐户 and a new login the chat list opens empty. */
    @Test
    @Order(18)
    void theChatListAfterARestoredChatAndSwitchingAccount() throws Exception {
        phone.back();
        phone.key(Phone.LEFT); // the 聊天 tab keeps the group SMS chat for the next start
        Object sms = phone.sessions().stream().filter(s -> (Integer) Phone.call(s, "getType") == 6).findFirst().get();
        String id = (String) Phone.call(sms, "getId");
        phone.back();
        phone.buddyMenu(dave, "从该组中移出").key(Phone.SOFT1); // out of the recent chats, then a member deleted: the chat comes back with the other
        phone.buddyMenu(dave, "删除好友").key(Phone.SOFT1);
        phone.until("Dave deleted", () -> phone.contact(dave) == null);
        phone = phone.restart(server.getHttpPort()).toBuddyList();
        phone.key(Phone.LEFT);
        phone.until("the restored chat", () -> chatIds().contains(id));
        phone.back();
        phone.buddyListMenu("切换帐户");
        phone.soft("确定");
        phone.awaitPage("LoginPage");
        phone.menu("本机号码登录");
        phone.toBuddyList();
        phone.key(Phone.LEFT);
        phone.until("the chat list", () -> phone.onPage("ChatWindowPage") && phone.delivered());
        assertEquals(List.of(), chatIds());
    }

    // ---------------------------------------------------------------- helpers

    /** The ids of the chats on the chat list's rows. */
    static List<Object> chatIds() {
        List<Object> out = new ArrayList<>();
        for (Object row : Phone.copy(Phone.field(Phone.field(phone.page(), "chatList"), "items"))) {
            out.add(Phone.call(Phone.field(row, "message"), "getId"));
        }
        return out;
    }

    /** OK on the focused history bubble (a second time opens its menu) and the item. */
    static void bubbleMenu(String item) {
        for (int i = 0; i < 3 && phone.floater() == null; i++) phone.key(Phone.FIRE);
        phone.pick(item);
    }

    /** The texts of the message bubbles of a history page's list (a copy: replies refill it meanwhile). */
    static List<String> bubbles(String list) {
        List<String> out = new ArrayList<>();
        for (Object c : Phone.children(Phone.field(phone.page(), list))) {
            if (c.getClass().getSimpleName().equals("ImageMessageItem")) out.add(text(c));
        }
        return out;
    }

    /** The texts of the message bubbles of the chat page shown. */
    static List<String> shown() {
        Object list = Phone.field(phone.page(), "messageList");
        Object[] items = (Object[]) Phone.field(list, "items");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < (Integer) Phone.field(list, "itemCount") && items[i] != null; i++) out.add(text(items[i]));
        return out;
    }

    /** A bubble's text without its header line. */
    static String text(Object bubble) {
        String t = (String) Phone.call(bubble, "getText");
        return t.substring(t.indexOf('\n') + 1);
    }

    /** Whether the app has this buddy online. */
    static boolean online(standin.User u) {
        return (Integer) Phone.field(phone.contact(u), "category") > 0;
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
        TextBox box = phone.textBox();
        phone.type(text, command);
        return box;
    }

    // ---------------------------------------------------------------- the second clients

    /** The peer opens a chat with these URIs (INVITE, Request 321) and returns its call id. */
    static String invite(Peer p, String... uris) throws Exception {
        StringBuilder sdp = new StringBuilder("s=session\r\nm=message\r\n");
        for (String u : uris) sdp.append("a=user:").append(u).append("\r\n");
        Packet sent = p.send(5, 0, Peer.text(sdp.toString()));
        assertEquals(200, p.reply(sent, 3000).status);
        return sent.get(20);
    }

    /** The next NOTIFY 72 with this event the peer gets (skipping others), or null. */
    static Packet awaitEvent(Peer p, String event) {
        for (Packet n; (n = p.await(3, 72, 10000)) != null; ) {
            if (event.equals(n.tree().get(0xC3, 0x80))) return n;
        }
        return null;
    }
}
