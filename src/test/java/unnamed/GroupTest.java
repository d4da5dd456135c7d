package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ChatGroup;
import standin.Node;
import standin.Packet;

/**
 * Groups (tab 群组, ClusterPage) on one app logged in as Alice, against the stand-in's
 * groups of stubs/standin/data/groups.txt: Alice owns 登山俱乐部 (10001, with Bob and Dave), is a
 * member of 读书会 (10002, Bob's); Bob and Carol are her buddies; the others are second clients (Peer).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GroupTest {
    static final String ALICE = "13955500001", BOB = "13955500002", CAROL = "13955500003", DAVE = "13955500004";
    static standin.Server server;
    static Phone phone;
    static standin.User alice, dave;
    static ChatGroup hiking, books, photos;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        standin.State s = server.state();
        synchronized (s) {
            alice = s.addUser(ALICE, "Alice");
            standin.User bob = s.addUser(BOB, "Bob");
            standin.User carol = s.addUser(CAROL, "Carol");
            dave = s.addUser(DAVE, "Dave");
            s.makeBuddies(alice, bob);
            s.makeBuddies(alice, carol);
            // with 周末羽毛球 (10006, 同城交友) thirteen groups under 交友: a page of ten and three more
            for (int i = 0; i < 12; i++) {
                ChatGroup g = s.addGroup(String.valueOf(20001 + i), "校友会" + i, CAROL);
                g.category = "12";
                g.joinRule = "1";
            }
            hiking = s.groupByNumber("10001");
            books = s.groupByNumber("10002");
            photos = s.groupByNumber("10003");
        }
        phone = Phone.loggedIn(server, ALICE).toBuddyList();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void sendGroupMessageToTheMembers() throws Exception {
        try (Peer bob = Peer.login(server, BOB)) {
            Packet dialog = open(bob, hiking);
            on("登山俱乐部", "发送群消息");
            phone.awaitPage("ChatPage");
            write("大家好");
            Packet m = bob.await(6, 0, 10000);
            assertEquals(hiking.uri, m.get(26));
            assertEquals(alice.uri, m.get(36));
            assertEquals(dialog.get(20), m.get(20));
            assertEquals("大家好", m.tree().name);
            // Dave is offline: it waits for his group dialog
            synchronized (server.state()) {
                assertEquals("大家好", hiking.member(DAVE).waiting.get(0)[1]);
            }
            // what Bob writes to the group shows in the app's group chat
            bob.say(dialog.get(20), hiking.uri, "收到");
            phone.until("Bob's message", () -> lastMessage(hiking.uri).equals("收到"));
        }
        try (Peer d = Peer.login(server, DAVE)) {
            open(d, hiking);
            assertEquals("大家好", d.await(6, 0, 10000).tree().name);
        }
        phone.key(Phone.SOFT2);
    }

    @Test
    @Order(2)
    void sendGroupSms() throws Exception {
        try (Peer bob = Peer.login(server, BOB)) {
            open(bob, hiking);
            on("登山俱乐部", "发送群短信");
            phone.awaitPage("ChatPage");
            assertEquals(5, Phone.call(Phone.field(phone.page(), "conversation"), "getType"));
            write("周六七点出发");
            Packet m = bob.await(6, 0, 10000);
            assertEquals(hiking.uri, m.get(26));
            assertEquals("周六七点出发", m.tree().name);
        }
        phone.key(Phone.SOFT2);
    }

    @Test
    @Order(3)
    void inviteBuddiesIntoTheGroup() throws Exception {
        on("登山俱乐部", "邀请好友");
        assertTrue(phone.onPage("ContactSelectForm"));
        // the row 我的好友 (Bob, already a member, and Carol), all of it picked, once the app has put them in
        phone.until("the buddies offered", () -> Phone.copy(Phone.field(Phone.field(phone.page(), "listView"), "entries")).stream()
                .mapToInt(r -> ((java.util.Vector<?>) Phone.field(r, "items")).size()).sum() == 2);
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).keyBeforeAnswer(server, Phone.SOFT1);
        phone.dismiss("1个好友已成功发送邀请；1个好友已经是该群成员；");
        // Carol was offline: she hears it when she logs in
        try (Peer carol = Peer.login(server, CAROL)) {
            Node invite = notice(carol, "InviteJoinGroup");
            assertEquals(hiking.uri, invite.get(0xCD, 0x81));
            assertEquals("Alice", invite.get(0xCD, 0xB2));
        }
    }

    @Test
    @Order(4)
    void viewGroupProperties() {
        on("登山俱乐部", "查看群资料");
        assertTrue(phone.onPage("GroupPropertyPage"));
        List<String> values = new ArrayList<>();
        for (Object f : Phone.children(phone.page())) values.add((String) Phone.call(f, "getText"));
        assertEquals(List.of("10001", "登山俱乐部", "普通群", "兴趣-户外运动", "0", "周末一起去爬山", "本周六香山集合", "3"), values);
        phone.key(Phone.SOFT2);
        assertTrue(phone.onPage("ClusterPage"));
    }

    @Test
    @Order(5)
    void viewMembersAndActOnOne() {
        on("登山俱乐部", "查看群成员");
        // the options key works once the list is complete
        phone.until("the members", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
        assertEquals(3, Phone.children(phone.page()).size());
        // Dave is no buddy: add him (his number filled in) or view his profile
        member(dave.userId);
        phone.menu("加为好友");
        assertTrue(phone.onPage("AddFriendPage"));
        assertEquals(dave.sid, Phone.call(Phone.field(phone.page(), "numberInput"), "getText"));
        phone.key(Phone.SOFT2);
        assertTrue(phone.onPage("ClusterMemberPage"));
        phone.menu("查看资料");
        phone.awaitPage("ContactInfoPage");
        phone.key(Phone.SOFT2);
        // Bob is a buddy: message or SMS him
        assertTrue(phone.onPage("ClusterMemberPage"));
        member(server.state().byMobile(BOB).userId);
        phone.menu("发送消息");
        phone.awaitPage("ChatPage");
        Object chat = Phone.field(phone.page(), "conversation");
        assertEquals(server.state().byMobile(BOB).uri, Phone.call(chat, "getPrimaryKey"));
        phone.key(Phone.SOFT2);
    }

    @Test
    @Order(6)
    void blockAndReceiveGroupMessages() throws Exception {
        long before = dialog(hiking);
        on("登山俱乐部", "屏蔽群消息");
        // the options menu offers what the app knows: wait for the app too
        phone.until("登山俱乐部 blocked", () -> receives(hiking, 3));
        menu("接收所有群消息");
        phone.until("all received", () -> receives(hiking, 1) && receives(books, 1));
        // blocking closed the app's group chat; receiving again opens a new group dialog
        phone.until("a new group dialog", () -> dialog(hiking) != before);
        try (Peer bob = Peer.login(server, BOB)) {
            Packet dialog = open(bob, hiking);
            bob.say(dialog.get(20), hiking.uri, "又能收到了");
            phone.until("Bob's message", () -> lastMessage(hiking.uri).equals("又能收到了"));
        }
        menu("屏蔽所有群消息");
        phone.until("all blocked", () -> receives(hiking, 3) && receives(books, 3));
        menu("接收所有群消息");
        phone.until("all received", () -> receives(hiking, 1) && receives(books, 1));
    }

    @Test
    @Order(7)
    void searchGroupsByCategoryPageByPage() {
        categorySearch();
        phone.key(Phone.FIRE).pick("交友");
        phone.key(Phone.SOFT1);
        phone.awaitPage("ClusterSearchPage");
        assertEquals(10, results());
        Object first = phone.page();
        phone.menu("查看更多");
        phone.until("more results", () -> phone.onPage("ClusterSearchPage") && phone.page() != first);
        assertEquals(3, results());
        phone.key(Phone.SOFT2);
        // a second sub-category picked is the one searched
        categorySearch();
        phone.key(Phone.FIRE).pick("兴趣");
        phone.key(Phone.DOWN).key(Phone.FIRE).pick("户外运动");
        phone.key(Phone.FIRE).pick("读书");
        phone.key(Phone.SOFT1);
        phone.awaitPage("ClusterSearchPage");
        assertEquals(1, results());
        phone.key(Phone.SOFT2);
    }

    @Test
    @Order(8)
    void joinDirectlyWithANoteAndAgain() throws Exception {
        // 徒步天下 lets anyone in
        search("10004");
        join(SENT);
        ChatGroup hike = server.state().groupByNumber("10004");
        phone.until("a member of 徒步天下", () -> hike.kindOf(ALICE) == ChatGroup.MEMBER && kind(hike) == 3);
        phone.key(Phone.SOFT1);
        // 摄影小组 (found by a keyword) asks its owner: a request with a note
        categorySearch();
        phone.key(Phone.DOWN).key(Phone.DOWN);
        type("摄影");
        phone.awaitPage("ClusterSearchPage");
        assertEquals(1, results());
        phone.menu("加入群");
        assertTrue(phone.onPage("JoinGroupPage"));
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).edit("我也爱摄影");
        phone.key(Phone.SOFT1);
        assertEquals(SENT, phone.dialogText());
        phone.until("the request", () -> photos.kindOf(ALICE) == ChatGroup.APPLYING && kind(photos) == 4);
        assertEquals("我也爱摄影", photos.applications.get(ALICE).note);
        phone.key(Phone.SOFT1);
        // Bob refuses; Alice asks again from the group list
        try (Peer bob = Peer.login(server, BOB)) {
            bob.reply(bob.send(11, 94, Node.el(0xC0).add(Node.el(0xC2).add(Node.el(0xC3).str(0x80, photos.uri)
                    .str(0x81, alice.uri).str(0x82, "2")))), 10000);
        }
        phone.until("the refusal", () -> photos.kindOf(ALICE) == ChatGroup.REFUSED && kind(photos) == 5);
        on("摄影小组", "重新申请");
        assertTrue(phone.onPage("JoinGroupPage"));
        phone.key(Phone.SOFT1);
        assertEquals(SENT, phone.dialogText());
        phone.until("the new request", () -> photos.kindOf(ALICE) == ChatGroup.APPLYING && kind(photos) == 4);
        phone.key(Phone.SOFT1);
        groupsTab();
        phone.until("徒步天下 and 摄影小组 listed", () -> labels().containsAll(List.of("徒步天下", "摄影小组")));
    }

    @Test
    @Order(9)
    void searchAndJoinErrors() {
        // a number of 5 to 10 digits, checked before any search
        menu("搜索群", "精确搜索");
        phone.edit("123");
        phone.key(Phone.SOFT1);
        assertEquals("群号码为5-10位数字!", phone.dialogText());
        phone.key(Phone.SOFT1).key(Phone.SOFT2);
        // a number no group has; keywords no group matches
        menu("搜索群", "精确搜索");
        type("99999");
        phone.dismiss("没有符合搜索条件的群。").key(Phone.SOFT2);
        categorySearch();
        phone.key(Phone.DOWN).key(Phone.DOWN);
        type("没有这样的群");
        phone.dismiss("没有符合搜索条件的群。").key(Phone.SOFT2);
        // a group Alice is in; one nobody may join; one gone since the search. The stand-in is held
        // until the app shows its own notice, which a quick answer's dialog would replace
        search("10002");
        synchronized (server.state()) {
            join(SENT);
        }
        phone.dismiss("已经是该群组成员");
        search("10005");
        join("不允许任何人加入该群");
        phone.key(Phone.SOFT1);
        search("20001");
        synchronized (server.state()) {
            server.state().removeGroup(server.state().groupByNumber("20001"));
            join(SENT);
        }
        phone.dismiss("群不存在");
    }

    @Test
    @Order(10)
    void quitAGroupAndDeleteARequest() {
        on("读书会", "退出群");
        assertEquals("是否退出群“读书会”？", phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.until("读书会 left", () -> books.kindOf(ALICE) == 0 && !labels().contains("读书会"));
        on("摄影小组", "删除群");
        phone.key(Phone.SOFT1);
        phone.until("摄影小组 deleted", () -> photos.kindOf(ALICE) == 0 && !labels().contains("摄影小组"));
    }

    @Test
    @Order(11)
    void answerAnInvitation() throws Exception {
        ChatGroup badminton = server.state().groupByNumber("10006");
        try (Peer bob = Peer.login(server, BOB)) {
            Packet r = bob.reply(bob.send(11, 89, Node.el(0xC0).add(Node.el(0xC2).str(0x80, badminton.uri).str(0x81, "Bob")
                    .add(Node.el(0xC3).str(0x80, alice.uri).str(0x83, "Alice")))), 10000);
            assertEquals("200", r.tree().get(0xC3, 0x84));
        }
        openSession(9);
        assertTrue(phone.onPage("GroupInvitePage"));
        phone.key(Phone.SOFT1);
        phone.until("a member of 周末羽毛球", () -> badminton.kindOf(ALICE) == ChatGroup.MEMBER);
        groupsTab();
        phone.until("周末羽毛球 listed", () -> labels().contains("周末羽毛球"));
    }

    @Test
    @Order(12)
    void approveOrRefuseAJoinRequestAndSeeTheJoinedNotice() throws Exception {
        try (Peer carol = Peer.login(server, CAROL)) {
            apply(carol);
            openSession(11);
            phone.key(Phone.FIRE).pick("拒绝");
            phone.key(Phone.SOFT1);
            assertEquals("2", notice(carol, "ApproveResult").get(0xC4, 0x82));
            assertEquals(ChatGroup.REFUSED, hiking.kindOf(CAROL));
            apply(carol);
            openSession(11);
            phone.key(Phone.SOFT1);
            assertEquals("1", notice(carol, "ApproveResult").get(0xC4, 0x82));
            assertEquals(ChatGroup.MEMBER, hiking.kindOf(CAROL));
        }
        openSession(12);
        assertEquals("成功加入群", Phone.call(phone.page(), "getInputText"));
        phone.key(Phone.SOFT1);
    }

    // ---------------------------------------------------------------- fixture

    /** The tab 群组, from a tab page or a page above one. */
    static void groupsTab() {
        for (int i = 0; i < 6 && !phone.onPage("ClusterPage"); i++) {
            if (phone.floater() != null) phone.key(Phone.SOFT1);
            else phone.key(phone.onPage("ChatWindowPage") || phone.onPage("BuddyListPage") ? Phone.RIGHT : Phone.SOFT2);
        }
        assertTrue(phone.onPage("ClusterPage"), "page " + phone.page());
    }

    /** Picks an entry of a group's context menu (OK on the group). */
    static void on(String group, String item) {
        groupsTab();
        phone.until("group " + group, () -> select(Phone.field(phone.page(), "clusterList"),
                g -> group.equals(Phone.call(Phone.field(g, "label"), "getText"))));
        phone.key(Phone.FIRE).pick(item);
    }

    /** Picks entries of the group tab's options menu. */
    static void menu(String... items) {
        groupsTab();
        phone.menu(items);
    }

    /** Moves the selection of a ScrollableList to an item that fits (up to the top, then down); false when none does. */
    static boolean select(Object list, Predicate<Object> fits) {
        int n = ((java.util.Vector<?>) Phone.field(list, "items")).size();
        for (int i = 0; i <= 2 * n; i++) {
            Object item = Phone.call(list, "getSelectedItem");
            if (item != null && fits.test(item)) return true;
            phone.key(i < n ? Phone.UP : Phone.DOWN);
        }
        return false;
    }

    /** Moves the member list's focus to this member (up to the top, then down). */
    static void member(String userId) {
        for (int i = 0; i < 8; i++) {
            Object friend = Phone.call(Phone.call(phone.page(), "getCurrentItem"), "getFriend");
            if (userId.equals(Phone.call(friend, "getId"))) return;
            phone.key(i < 3 ? Phone.UP : Phone.DOWN);
        }
        throw new AssertionError("no member " + userId);
    }

    /** Opens the chat-list session of this type (9 invitation, 11 join request, 12 joined notice). */
    static void openSession(int type) {
        groupsTab();
        phone.key(Phone.LEFT).key(Phone.LEFT);
        phone.until("session " + type, () -> select(Phone.field(phone.page(), "chatList"),
                it -> (int) Phone.call(Phone.field(it, "message"), "getType") == type));
        phone.key(Phone.FIRE);
    }

    /** Types into the TextBox the chat's OK key opens, once the group dialog is set up (Phone.chatReady), and sends. */
    static void write(String text) {
        phone.chatReady().key(Phone.FIRE).type(text, "发送");
    }

    /** Types into the search form's focused field and searches. */
    static void type(String text) {
        phone.edit(text);
        phone.until("the form", () -> !(phone.current() instanceof TextBox));
        phone.key(Phone.SOFT1);
    }

    /** A search by group number, up to the result page. */
    static void search(String number) {
        menu("搜索群", "精确搜索");
        type(number);
        phone.awaitPage("ClusterSearchPage");
    }

    /** The search by category, once the app has put the categories into its list. */
    static void categorySearch() {
        menu("搜索群", "分类搜索");
        assertTrue(phone.onPage("GroupSearchForm"));
        phone.until("the categories", () -> {
            Object[] all = (Object[]) Phone.field(phone.page(), "categories");
            return all != null && ((java.util.Vector<?>) Phone.field(Phone.field(phone.page(), "categoryList"), "items")).size() == all.length + 1;
        });
    }

    static final String SENT = "申请已发送，请等待管理员批准";

    /** 加入群 on the result, and the notice the app shows at once. */
    static void join(String notice) {
        phone.menu("加入群");
        assertEquals(notice, phone.dialogText());
    }

    static int results() {
        return ((java.util.Vector<?>) Phone.field(Phone.field(phone.page(), "items"), "items")).size();
    }

    static List<String> labels() {
        List<String> out = new ArrayList<>();
        for (Object g : Phone.copy(Phone.field(Phone.field(phone.page(), "clusterList"), "items"))) {
            out.add((String) Phone.call(Phone.field(g, "label"), "getText"));
        }
        return out;
    }

    /** The text of the last message of the app's session with this URI, or "". */
    static String lastMessage(String uri) {
        Object session = Phone.call(phone.agent(), "findSessionByUri", uri);
        Object[] messages = session == null ? new Object[0] : (Object[]) Phone.call(session, "getMessages");
        return messages.length == 0 ? "" : String.valueOf(Phone.call(messages[messages.length - 1], "getPayload"));
    }

    /** Whether the stand-in and the app both have the group's messages received (1) or blocked (3). */
    static boolean receives(ChatGroup g, int mode) {
        synchronized (server.state()) {
            if (g.member(ALICE).receive != mode) return false;
        }
        Object app = Phone.call(phone.agent(), "findAccount", g.uri, 3);
        return app != null && (byte) Phone.field(app, "gradeLevel") == mode;
    }

    /** The type the app gives the group (3 member, 4 asking, 5 refused), 0 when it has none. */
    static int kind(ChatGroup g) {
        Object app = Phone.call(phone.agent(), "findAccount", g.uri, 3);
        return app == null ? 0 : (byte) Phone.call(app, "getType");
    }

    static long dialog(ChatGroup g) {
        synchronized (server.state()) {
            return g.member(ALICE).dialog;
        }
    }

    /** A peer's INVITE to the group (312); returns the request after its 200. */
    static Packet open(Peer p, ChatGroup g) throws Exception {
        Packet sent = p.send(5, 0, null, 29, g.uri);
        Packet r = p.reply(sent, 10000);
        assertEquals(200, r.status);
        return sent;
    }

    /** Carol asks to join 登山俱乐部 with a note (331). */
    static void apply(Peer carol) throws Exception {
        Packet r = carol.reply(carol.send(11, 86, Node.el(0xC0).add(Node.el(0xC2).str(0x80, hiking.uri)
                .str(0x81, "Carol").str(0x82, "带上我"))), 10000);
        assertEquals("3", r.tree().get(0xC4, 0x83));
    }

    /** The next group notice (NOTIFY 84) of this kind the peer gets. */
    static Node notice(Peer p, String event) {
        for (Packet n; (n = p.await(3, 84, 10000)) != null;) {
            if (event.equals(n.tree().get(0xC3, 0x80))) return n.tree();
        }
        throw new AssertionError("no " + event);
    }
}
