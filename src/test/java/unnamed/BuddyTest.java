package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Node;
import standin.Packet;
import standin.User;

/**
 * The buddy list page (p 2, tab 好友), its menus and buddy requests, from the program's start against the
 * stand-in: one logged-in app (小明) with buddies Bob (我的好友, online through a Peer), Carl (同学, offline), Dan,
 * and Eve, a number without the service (a mobile contact); the other users ask or are asked through Peers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuddyTest {
    static final String ME = "13900000001", BOB = "13900000002", CARL = "13900000003", DAN = "13900000004",
            EVE = "13900000005", FRANK = "13900000006", GINA = "13900000007", HANK = "13900000008",
            IVAN = "13900000009", JACK = "13900000010", KATE = "13900000011", LILY = "13900000012";
    static standin.Server server;
    static User me, bob, carl, dan, eve, frank, gina, hank, ivan, jack, kate, lily;
    static Peer bobPeer;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        synchronized (server.state()) {
            me = server.state().addUser(ME, "小明");
            bob = server.state().addUser(BOB, "Bob");
            carl = server.state().addUser(CARL, "Carl");
            dan = server.state().addUser(DAN, "Dan");
            eve = server.state().addUser(EVE, "");
            eve.subscribed = false;
            frank = server.state().addUser(FRANK, "Frank");
            gina = server.state().addUser(GINA, "Gina");
            hank = server.state().addUser(HANK, "Hank");
            ivan = server.state().addUser(IVAN, "Ivan");
            jack = server.state().addUser(JACK, "Jack");
            kate = server.state().addUser(KATE, "Kate");
            lily = server.state().addUser(LILY, "Lily");
            server.state().makeBuddies(me, bob);
            server.state().makeBuddies(me, carl);
            server.state().makeBuddies(me, dan);
            server.state().makeBuddies(me, eve);
            me.buddyLists.add(new User.BuddyList(2, "同学"));
            me.relations.get(carl.userId).listIds = "2";
        }
        bobPeer = Peer.login(server, BOB);
        phone = Phone.loggedIn(server, ME).toBuddyList();
    }

    @AfterAll
    static void stop() {
        if (bobPeer != null) bobPeer.close();
        server.stop();
    }

    // ---------------------------------------------------------------- fixture

    /** The buddy list page (p 2, kept by the page container while other pages show). */
    static Object buddyPage() {
        return ((java.util.Hashtable<?, ?>) Phone.field(phone.home(), "pages")).get(2);
    }

    static Object list() {
        return Phone.field(buddyPage(), "buddyList");
    }

    /** From the chat list (tab 聊天) back to the buddy list with the tab key (RIGHT). */
    static void backToBuddyList() {
        for (int i = 0; i < 5 && !phone.onPage("BuddyListPage"); i++) phone.key(Phone.RIGHT);
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
    }

    static List<Object> groups() {
        return new ArrayList<>((Vector<?>) Phone.field(list(), "groups"));
    }

    static Object group(String name) {
        for (Object g : groups()) if (name.equals(Phone.call(Phone.field(g, "node"), "getName"))) return g;
        return null;
    }

    static String name(Object contact) {
        return contact == null ? null : (String) Phone.call(contact, "getShowName");
    }

    static String selectedGroup() {
        return (String) Phone.call(Phone.call(list(), "getSelectedGroup"), "getName");
    }

    /** Moves the list cursor onto the header of the group of that name. */
    static void toGroup(String groupName) {
        until("the buddy list settled", () -> phone.onPage("BuddyListPage") && phone.floater() == null);
        for (int i = 0; i < 30 && !(groupName.equals(selectedGroup()) && Phone.call(list(), "getFocusedContact") == null); i++) {
            phone.key(groups().indexOf(group(groupName)) > groups().indexOf(group(selectedGroup())) ? Phone.DOWN : Phone.UP);
        }
        assertEquals(groupName, selectedGroup());
    }

    /** Focuses the buddy shown under that name in the first group that holds it. */
    static Object focus(String buddy) {
        for (Object g : groups()) {
            if (holds(g, buddy)) return focus((String) Phone.call(Phone.field(g, "node"), "getName"), buddy);
        }
        throw new AssertionError("no buddy " + buddy);
    }

    /** Focuses the buddy in that group: to the group's header, expanded with '#', then down. */
    static Object focus(String groupName, String buddy) {
        toGroup(groupName);
        if (!(Boolean) Phone.field(group(groupName), "expanded")) phone.key('#');
        for (int i = 0; i < 20 && !buddy.equals(name(Phone.call(list(), "getFocusedContact"))); i++) phone.key(Phone.DOWN);
        Object c = Phone.call(list(), "getFocusedContact");
        assertEquals(buddy, name(c));
        assertEquals(groupName, selectedGroup());
        return c;
    }

    static boolean holds(Object group, String buddy) {
        for (Object item : Phone.copy(Phone.field(group, "children"))) {
            if (buddy.equals(name(Phone.call(item, "getFriend")))) return true;
        }
        return false;
    }

    /** OK on the buddy (focused in the first group that holds it), then the item of its menu. */
    static void onBuddy(String buddy, String item) {
        focus(buddy);
        phone.key(Phone.FIRE).pick(item);
    }

    /**
     * Waits for the condition, read while the app has delivered every change (Phone.delivered): its store-event
     * thread changes the buddy list one group at a time, so a row may show in one group and not yet in another.
     */
    static void until(String what, BooleanSupplier condition) {
        phone.until(what, () -> phone.delivered() && condition.getAsBoolean() && phone.delivered());
    }

    /** The next presence push to the peer that reports the user with that presence code. */
    static void awaitPresence(Peer peer, User about, String code) {
        for (Packet p; (p = peer.await(3, 59, 10000)) != null; ) {
            for (Node row : p.tree().find(0xC4).children()) {
                if (about.userId.equals(row.get(0x81)) && code.equals(row.get(0xC7, 0x91))) return;
            }
        }
        throw new AssertionError("no presence " + code + " of " + about);
    }

    // ---------------------------------------------------------------- jobs

    /** The buddy lists as groups (online/total), '#' expands and collapses the focused group. */
    @Test
    @Order(1)
    void browseGroupsExpandAndCollapse() {
        List<String> names = new ArrayList<>();
        for (Object g : groups()) names.add((String) Phone.call(Phone.field(g, "node"), "getName"));
        assertEquals(List.of("最近联系人", "未分组", "我的好友", "同学", "陌生人", "黑名单"), names);
        until("Bob counted online", () -> (Integer) Phone.field(group("我的好友"), "selectedCount") == 1);
        Object bobInApp = phone.contact(bob); // the stored form (the cache's) keeps his presence
        assertEquals(Phone.call(bobInApp, "getCode"), Phone.call(phone.scall("Contact2", "deserialize", Phone.call(bobInApp, "serialize")), "getCode"));
        assertEquals(0, Phone.field(group("同学"), "selectedCount"));
        toGroup("同学");
        phone.key('#');
        assertEquals(true, Phone.field(group("同学"), "expanded"));
        phone.key(Phone.DOWN);
        assertEquals("Carl", name(Phone.call(list(), "getFocusedContact")));
        phone.key('#');
        assertEquals(false, Phone.field(group("同学"), "expanded"));
        assertEquals("同学", selectedGroup());
        assertTrue((Boolean) Phone.call(list(), "isGroupCollapsed"));
    }

    /** '*' opens the in-place search; the typed name filters the list, the right soft key closes it. */
    @Test
    @Order(2)
    void findBuddyByName() {
        phone.key('*');
        assertTrue((Boolean) Phone.call(list(), "isSearching"));
        phone.edit("car");
        Object label = Phone.field(phone.page(), "searchResultLabel");
        assertEquals("查找结果(1):", Phone.call(label, "getText"));
        phone.key(Phone.UP);
        assertEquals("Carl", name(Phone.call(list(), "getSelectedContact")));
        phone.key(Phone.SOFT2);
        assertFalse((Boolean) Phone.call(list(), "isSearching"));
        assertEquals("短信宝典", Phone.call(phone.page(), "getRightText"));
    }

    /** 好友管理 → 显示在线好友 keeps only online rows (stored for the next start); 显示所有好友 undoes it. */
    @Test
    @Order(3)
    void showOnlineBuddiesOnly() {
        phone.buddyListMenu("好友管理", "显示在线好友");
        assertTrue((Boolean) Phone.call(list(), "isEditing"));
        assertEquals("1", phone.setting("show-online-only"));
        int header = (Integer) Phone.call(group("同学"), "getMinHeight");
        int row = (Integer) phone.scall("CommonFriendItem", "getItemHeight");
        toGroup("我的好友");
        phone.key('#');
        toGroup("同学");
        phone.key('#');
        assertEquals(header + row, Phone.call(group("我的好友"), "getHeight"), "online Bob shows");
        assertEquals(header, Phone.call(group("同学"), "getHeight"), "offline Carl is hidden");
        phone.buddyListMenu("好友管理", "显示所有好友");
        assertFalse((Boolean) Phone.call(list(), "isEditing"));
        assertEquals("0", phone.setting("show-online-only"));
        assertEquals(header + row, Phone.call(group("同学"), "getHeight"), "Carl shows again");
    }

    /** 查看资料 asks the stand-in (313) and shows Bob's profile; the remark name is saved with 214 and shows again. */
    @Test
    @Order(5)
    void viewProfileAndEditRemarkName() throws Exception {
        synchronized (server.state()) {
            bob.impresa = "今天很开心";
        }
        onBuddy("Bob", "查看资料");
        until("profile page", () -> phone.onPage("ContactInfoPage"));
        Object info = Phone.field(phone.page(), "user");
        assertEquals(bob.userId, Phone.call(info, "getId"));
        assertEquals("今天很开心", Phone.call(info, "getIntro"));
        assertEquals("Bob", Phone.call(info, "getNickname"));
        assertEquals(null, Phone.field(info, "mobile"), "Bob's mobile is not shown by default");
        phone.edit("老鲍");
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        until("remark name at the stand-in", () -> "老鲍".equals(me.relations.get(bob.userId).localName));
        until("remark name in the app", () -> "老鲍".equals(Phone.call(phone.contact(bob), "getLocalName")));
        assertTrue(phone.onPage("BuddyListPage"));
        phone.dismiss("保存成功");
        onBuddy("Bob", "查看资料");
        until("profile page again", () -> phone.onPage("ContactInfoPage"));
        assertEquals("老鲍", Phone.call(Phone.field(phone.page(), "localNameItem"), "getText"));
        phone.key(Phone.SOFT2);
    }

    /** 拨打电话 on a buddy with a mobile number, confirmed: the phone is asked to call (platformRequest tel:). */
    @Test
    @Order(6)
    void phoneABuddy() throws Exception {
        onBuddy(EVE, "拨打电话");
        phone.key(Phone.SOFT1);
        until("call placed", () -> phone.platformRequests.contains("tel:" + EVE));
    }

    /** 设置权限 (PrivacyPage): showing Bob my mobile number is sent with 214; Bob's profile query then gets it. */
    @Test
    @Order(7)
    void chooseWhatABuddyMaySee() throws Exception {
        assertEquals(null, profileSeenBy(bobPeer, me).get(0x85), "hidden before");
        onBuddy("Bob", "设置权限");
        until("privacy page", () -> phone.onPage("PrivacyPage"));
        assertEquals(false, Phone.field(Phone.field(phone.page(), "mobileItem"), "checked"));
        phone.key(Phone.FIRE);
        assertEquals(true, Phone.field(Phone.field(phone.page(), "mobileItem"), "checked"));
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        until("permission at the stand-in", () -> me.relations.get(bob.userId).permission.contains("identity=1;"));
        until("back on the list", () -> phone.onPage("BuddyListPage"));
        until("kept by the app", () -> "1".equals(Phone.call(phone.contact(bob), "getExtra", "identity")));
        phone.dismiss("保存成功");
        assertEquals(ME, profileSeenBy(bobPeer, me).get(0x85));
    }

    /** What the peer's client gets for its profile query (313) about the user. */
    static Node profileSeenBy(Peer peer, User about) throws Exception {
        Packet sent = peer.send(11, 57, Node.el(0xC0).add(Node.el(0xC2).str(0x80, about.userId)));
        Packet reply = peer.reply(sent, 10000);
        assertEquals(200, reply.status);
        return reply.tree().find(0xC2);
    }

    /** 移动到组 offers the other buddy lists; the choice is sent with 214 and Dan shows under 同学. */
    @Test
    @Order(8)
    void moveABuddyToAnotherGroup() throws Exception {
        onBuddy("Dan", "移动到组");
        phone.key(Phone.SOFT1);
        until("moved at the stand-in", () -> "2".equals(me.relations.get(dan.userId).listIds));
        until("moved in the app", () -> holds(group("同学"), "Dan") && !holds(group("我的好友"), "Dan"));
    }

    /** 加入黑名单 (confirmed, 326) puts Bob under 黑名单; 移出黑名单 there (322) takes him back. */
    @Test
    @Order(9)
    void blacklistAndBack() {
        onBuddy("Bob", "加入黑名单");
        phone.key(Phone.SOFT1);
        until("blacklisted at the stand-in", () -> me.blacklist.containsKey(bob.userId));
        until("under 黑名单", () -> holds(group("黑名单"), "Bob"));
        focus("黑名单", "Bob");
        phone.key(Phone.FIRE);
        assertEquals(List.of("查看资料", "移出黑名单"), phone.menuItems());
        phone.pick("移出黑名单");
        until("off the blacklist at the stand-in", () -> !me.blacklist.containsKey(bob.userId));
        until("out of 黑名单", () -> !holds(group("黑名单"), "Bob") && !(Boolean) Phone.call(phone.contact(bob), "isFavorite"));
    }

    /** 删除好友, confirmed, sends 213; Dan leaves the stand-in's list and the app's. */
    @Test
    @Order(10)
    void deleteABuddy() {
        onBuddy("Dan", "删除好友");
        phone.key(Phone.SOFT1);
        until("deleted at the stand-in", () -> !me.relations.containsKey(dan.userId));
        until("gone from the app", () -> phone.contact(dan) == null && !holds(group("同学"), "Dan"));
    }

    /** The invitation to open the service (邀请开通…) on a mobile contact sends 334 with my name; an empty name is refused on the phone. */
    @Test
    @Order(11)
    void inviteABuddyToOpenTheService() {
        onBuddy(EVE, "邀请开通…");
        phone.edit("");
        phone.key(Phone.SOFT1);
        assertEquals("请输入您的昵称！", phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.edit("明");
        phone.key(Phone.SOFT1);
        until("invitation at the stand-in", () -> eve.invitations.contains("明 (" + ME + ")"));
    }

    /** 组管理 → 创建新组 (323), 重命名组 (325) and 删除组 (324) on the focused group, at the stand-in and in the list. */
    @Test
    @Order(12)
    void createRenameAndDeleteABuddyGroup() {
        phone.buddyListMenu("组管理", "创建新组");
        phone.edit("家人");
        phone.key(Phone.SOFT1);
        until("created at the stand-in", () -> listNamed("家人") != null);
        until("shown", () -> group("家人") != null);
        toGroup("家人");
        phone.buddyListMenu("组管理", "重命名组");
        phone.edit("亲人");
        phone.key(Phone.SOFT1);
        until("renamed at the stand-in", () -> listNamed("亲人") != null && listNamed("家人") == null);
        until("renamed in the list", () -> group("亲人") != null && group("家人") == null);
        toGroup("亲人");
        phone.buddyListMenu("组管理", "删除组");
        assertEquals("确认删除该组吗？", phone.dialogText());
        phone.key(Phone.SOFT1);
        until("deleted at the stand-in", () -> listNamed("亲人") == null);
        until("gone from the list", () -> group("亲人") == null);
    }

    /** What the phone refuses: an empty, a taken or a system group name; deleting a group that has buddies. */
    @Test
    @Order(13)
    void groupNamesAndDeletionThePhoneRefuses() {
        int lists = me.buddyLists.size();
        String[][] cases = {{"", "组名不能为空！"}, {"同学", "组名与已有组重复！"}, {"黑名单", "组名不能与系统组相同！"}};
        for (String[] c : cases) {
            phone.buddyListMenu("组管理", "创建新组");
            phone.edit(c[0]);
            phone.key(Phone.SOFT1);
            phone.dismiss(c[1]);
        }
        toGroup("同学");
        phone.buddyListMenu("组管理", "删除组");
        phone.dismiss("该组存在好友，不能删除！");
        assertEquals(lists, me.buddyLists.size());
        assertNotNull(group("同学"));
    }

    static User.BuddyList listNamed(String name) {
        synchronized (server.state()) {
            for (User.BuddyList l : me.buddyLists) if (l.name.equals(name)) return l;
        }
        return null;
    }

    /** Bob sends me a chat message (through the stand-in), which makes him a recent contact (最近联系人). */
    static void messageFromBob(String text) throws Exception {
        bobPeer.message(me.uri, text);
        until("Bob is a recent contact", () -> holds(group("最近联系人"), "Bob"));
    }

    /** 从该组中移出 on a buddy under 最近联系人, confirmed, takes him out of that group only (333). */
    @Test
    @Order(14)
    void removeABuddyFromTheTemporaryGroup() throws Exception {
        messageFromBob("你好");
        focus("最近联系人", "Bob");
        phone.key(Phone.FIRE).pick("从该组中移出");
        assertEquals("您确认移出此好友吗？", phone.dialogText());
        phone.key(Phone.SOFT1);
        until("out of 最近联系人, still in 我的好友", () -> !holds(group("最近联系人"), "Bob") && holds(group("我的好友"), "Bob"));
        assertTrue(me.relations.containsKey(bob.userId));
    }

    /** 清空该组联系人 on the header of 最近联系人 empties it (332); the buddies stay. */
    @Test
    @Order(15)
    void emptyTheTemporaryGroup() throws Exception {
        messageFromBob("在吗");
        toGroup("最近联系人");
        phone.buddyListMenu("组管理", "清空该组联系人");
        until("最近联系人 empty, Bob still in 我的好友", () -> ((Vector<?>) Phone.field(group("最近联系人"), "children")).isEmpty()
                && holds(group("我的好友"), "Bob"));
        assertEquals("", phone.setting("recent-contacts"));
    }

    /**
     * 添加好友 → 按号码添加, Frank's number and my name, 确定 (209): Frank, online, gets the buddy
     * request (NOTIFY 66), accepts it (329), and shows as a confirmed buddy in my list.
     */
    @Test
    @Order(16)
    void addABuddyByNumber() throws Exception {
        try (Peer fp = Peer.login(server, FRANK)) {
            addByNumber(FRANK);
            Packet ask = fp.await(3, 66, 10000);
            assertNotNull(ask, "Frank got no buddy request");
            assertEquals(me.userId, ask.tree().get(0xC4, 0x81));
            assertEquals("小明", ask.tree().get(0xC4, 0x84));
            phone.dismiss("邀请已发送!");
            until("Frank waits for confirmation", () -> phone.contact(frank) != null && (Integer) Phone.call(phone.contact(frank), "getLevel") == 0);
            answer(fp, "1");
            until("Frank confirmed in my list", () -> (Integer) Phone.call(phone.contact(frank), "getLevel") == 1);
            assertEquals("1", me.relations.get(frank.userId).state);
            logOut(fp);
        }
    }

    /** Logs the peer, a buddy of mine, out and waits until my list shows him offline (the presence push is in). */
    static void logOut(Peer peer) {
        peer.close();
        until(peer.user.nickname + " offline", () -> (Integer) Phone.call(phone.contact(peer.user), "getCode") == 0);
    }

    /** The peer answers my buddy request (329, "1" accept, "0" refuse, into its first list). */
    static void answer(Peer peer, String yes) throws Exception {
        Packet sent = peer.send(11, 68, Node.el(0xC0).add(Node.el(0xC2).add(Node.el(0xC3).add(Node.el(0xC4)
                .str(0x80, me.userId).str(0x81, yes).str(0x83, "1").str(0x85, "0").str(0x86, "0")))));
        assertEquals(200, peer.reply(sent, 10000).status);
    }

    /** The peer refuses my buddy request; it then shows as refused (level 2) in my list. */
    static void refuse(Peer peer) throws Exception {
        answer(peer, "0");
        until("refused", () -> phone.contact(peer.user) != null && (Integer) Phone.call(phone.contact(peer.user), "getLevel") == 2);
    }

    /** The relation (AE) of the next contact change (NOTIFY 54 C8/CB) about that user that the peer gets. */
    static String relationPushed(Peer peer, User about) {
        for (Packet p; (p = peer.await(3, 54, 10000)) != null; ) {
            Node row = p.tree().find(0xCC);
            if (row != null && about.userId.equals(row.get(0x83))) return row.get(0xAE);
        }
        throw new AssertionError("no contact change about " + about);
    }

    /** The peer asks to add me (209 with my number and its greeting); answered 200. */
    static void askMe(Peer peer, String greeting) throws Exception {
        Packet sent = peer.send(11, 65, Node.el(0xC0).add(Node.el(0xC2).add(Node.el(0xC3).add(Node.el(0xC4)
                .str(0x80, "tel:" + ME).str(0x84, greeting)))));
        assertEquals(200, peer.reply(sent, 10000).status);
    }

    /** The asking user's id of a session (a chat-list row's "message") that is a buddy request (type 8), else null. */
    static String requester(Object session) {
        if (session == null || (Integer) Phone.call(session, "getType") != 8) return null;
        return ((String[]) Phone.call(((Object[]) Phone.call(session, "getMessages"))[0], "getPayload"))[0];
    }

    static String rowRequester(Object row) {
        return row == null ? null : requester(Phone.field(row, "message"));
    }

    /** Whether a row of the chat list on screen is the buddy request of that user. */
    static boolean requestListed(User from) {
        if (!phone.onPage("ChatWindowPage")) return false;
        for (Object row : Phone.copy(Phone.field(Phone.field(phone.page(), "chatList"), "items"))) {
            if (from.userId.equals(rowRequester(row))) return true;
        }
        return false;
    }

    /** Opens the buddy request of that user from the chat list (key 5), on FriendRequestPage. */
    static void openRequest(User from) throws Exception {
        until("the request of " + from.nickname, () -> {
            for (Object session : phone.sessions()) if (from.userId.equals(requester(session))) return true;
            return false;
        });
        phone.key('5');
        until("the request on the chat list", () -> requestListed(from));
        Object chats = Phone.field(phone.page(), "chatList");
        for (int i = 0; i < 10 && !from.userId.equals(rowRequester(Phone.call(chats, "getSelectedItem"))); i++) phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        until("request page", () -> phone.onPage("FriendRequestPage"));
        assertEquals(from.userId, ((String[]) Phone.field(phone.page(), "requestFields"))[0]);
    }

    /** Gina asks; on FriendRequestPage I accept into a group created there, with a remark name (323, 329). */
    @Test
    @Order(17)
    void acceptABuddyRequestIntoANewGroup() throws Exception {
        try (Peer gp = Peer.login(server, GINA)) {
            askMe(gp, "我是Gina");
            openRequest(gina);
            phone.keys(Phone.DOWN, Phone.DOWN);
            phone.key(Phone.FIRE);
            phone.edit("网友");
            phone.key(Phone.SOFT1);
            until("list created at the stand-in", () -> listNamed("网友") != null);
            Object choice = Phone.field(phone.page(), "groupChoice");
            String id = String.valueOf(listNamed("网友").id);
            until("网友 offered", () -> Phone.copy(Phone.field(choice, "items")).contains("网友"));
            // the page selects the new group when the 323 answer comes after the list update (the two run on
            // different threads); otherwise the user picks it in the combo
            if (!phone.waitFor(() -> id.equals(Phone.call(choice, "getText")), 1000)) {
                phone.keys(Phone.UP, Phone.FIRE);
                for (int i = 0; i < 10 && !"网友".equals(Phone.call(phone.floater(), "getSelectedText")); i++) phone.key(Phone.DOWN);
                phone.keys(Phone.FIRE, Phone.DOWN);
            }
            until("网友 chosen", () -> id.equals(Phone.call(choice, "getText")));
            phone.key(Phone.DOWN);
            phone.edit("吉娜");
            phone.key(Phone.SOFT1);
            until("Gina confirmed at the stand-in", () -> me.relations.containsKey(gina.userId)
                    && "1".equals(me.relations.get(gina.userId).state));
            User.Relation r = me.relations.get(gina.userId);
            assertEquals("吉娜", r.localName);
            assertEquals(String.valueOf(listNamed("网友").id), r.listIds);
            until("Gina in my list under 网友", () -> group("网友") != null && holds(group("网友"), "Gina"));
            assertEquals("1", relationPushed(gp, me));
            assertEquals("1", gina.relations.get(me.userId).state);
            backToBuddyList();
            logOut(gp);
        }
    }

    /** 拒绝 (329 "0") leaves Hank refused at his side; 拒绝并加入黑名单 also puts Ivan on my blacklist (326). */
    @Test
    @Order(18)
    void refuseABuddyRequestAndRefuseWithBlacklist() throws Exception {
        try (Peer hp = Peer.login(server, HANK); Peer ip = Peer.login(server, IVAN)) {
            askMe(hp, "我是Hank");
            openRequest(hank);
            phone.key(Phone.FIRE).pick("拒绝");
            phone.key(Phone.SOFT1);
            assertEquals("2", relationPushed(hp, me));
            assertEquals("2", hank.relations.get(me.userId).state);
            assertFalse(me.relations.containsKey(hank.userId));
            backToBuddyList();
            askMe(ip, "我是Ivan");
            openRequest(ivan);
            phone.key(Phone.FIRE).pick("拒绝并加入黑名单");
            phone.key(Phone.SOFT1);
            assertEquals("2", relationPushed(ip, me));
            until("Ivan on my blacklist", () -> me.blacklist.containsKey(ivan.userId));
            backToBuddyList();
            until("Ivan under 黑名单", () -> holds(group("黑名单"), "Ivan"));
            assertFalse(me.relations.containsKey(ivan.userId));
        }
    }

    /**
     * Kate asks to be my buddy and is listed under 陌生人 meanwhile; 加为好友 there opens the add page
     * with her number, and 确定 (209) makes us buddies, as she asked first.
     */
    @Test
    @Order(19)
    void addAListedStranger() throws Exception {
        try (Peer kp = Peer.login(server, KATE)) {
            askMe(kp, "我是Kate");
            until("Kate listed as a stranger", () -> holds(group("陌生人"), "Kate"));
            focus("陌生人", "Kate");
            phone.key(Phone.FIRE).pick("加为好友");
            until("add page", () -> phone.onPage("AddFriendPage"));
            assertEquals(kate.sid, Phone.call(Phone.field(phone.page(), "numberInput"), "getText"));
            phone.keyBeforeAnswer(server, Phone.SOFT1);
            phone.dismiss("邀请已发送!");
            assertEquals("1", relationPushed(kp, me));
            assertEquals("1", me.relations.get(kate.userId).state);
            until("Kate a buddy, no stranger", () -> !holds(group("陌生人"), "Kate")
                    && (Integer) Phone.call(phone.contact(kate), "getLevel") == 1);
            logOut(kp);
        }
    }

    /**
     * Jack refuses my request; 重新邀请 on him sends it again (209), and deleting him, a
     * refused contact, goes with 328.
     */
    @Test
    @Order(20)
    void reinviteARefusedBuddyThenDeleteHim() throws Exception {
        try (Peer jp = Peer.login(server, JACK)) {
            addByNumber(JACK);
            phone.dismiss("邀请已发送!");
            assertNotNull(jp.await(3, 66, 10000));
            refuse(jp);
            onBuddy(jack.sid, "重新邀请");
            until("add page", () -> phone.onPage("AddFriendPage"));
            phone.keyBeforeAnswer(server, Phone.SOFT1);
            phone.dismiss("邀请已发送!");
            Packet again = jp.await(3, 66, 10000);
            assertNotNull(again, "no second request");
            assertEquals(me.userId, again.tree().get(0xC4, 0x81));
            refuse(jp);
            onBuddy(jack.sid, "删除好友");
            phone.key(Phone.SOFT1);
            until("deleted at the stand-in (328)", () -> !me.relations.containsKey(jack.userId));
            until("gone from the app", () -> phone.contact(jack) == null);
        }
    }

    /** A request to a user who is offline waits at the stand-in and reaches her when she logs in. */
    @Test
    @Order(21)
    void aBuddyRequestWaitsForTheLogin() throws Exception {
        addByNumber(LILY);
        phone.dismiss("邀请已发送!");
        until("kept for Lily", () -> !lily.buddyRequests.isEmpty());
        try (Peer lp = Peer.login(server, LILY)) {
            Packet ask = lp.await(3, 66, 10000);
            assertNotNull(ask, "Lily got no request at login");
            assertEquals(me.userId, ask.tree().get(0xC4, 0x81));
        }
    }

    /** 添加好友 → 按号码添加 with that number typed, then 确定. */
    static void addByNumber(String number) {
        phone.buddyListMenu("添加好友", "按号码添加");
        until("add page", () -> phone.onPage("AddFriendPage"));
        phone.edit(number);
        phone.keyBeforeAnswer(server, Phone.SOFT1);
    }

    /**
     * The refusals: on the phone an empty, short or own number and an empty name; at the
     * stand-in a service number nobody has (404) and a buddy already listed (521).
     */
    @Test
    @Order(22)
    void addingABuddyByNumberRefused() {
        phone.buddyListMenu("添加好友", "按号码添加");
        until("add page", () -> phone.onPage("AddFriendPage"));
        phone.key(Phone.SOFT1);
        phone.dismiss("请输入要添加的好友的…");
        String[][] cases = {{"123", "请输入有效的号码！"}, {ME, "对不起，不能添加自己为好友!"}};
        for (String[] c : cases) {
            phone.edit(c[0]);
            phone.key(Phone.SOFT1);
            phone.dismiss(c[1]);
        }
        phone.edit(BOB);
        phone.keys(Phone.DOWN, Phone.DOWN).edit("");
        phone.key(Phone.SOFT1);
        phone.dismiss("请输入您的名称！");
        phone.edit("明");
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        phone.dismiss("该好友" + BOB + "已存在，所在组为\"我的好友\"");
        addByNumber("799999");
        phone.dismiss("不存在799999用户");
        assertTrue(phone.onPage("BuddyListPage"));
    }

    /** 我的状态 → 隐身 / 在线 (310); the stand-in keeps it and pushes it to the buddies (Bob). */
    @Test
    @Order(4)
    void setMyPresenceHiddenAndOnline() {
        phone.buddyListMenu("我的状态", "隐身");
        until("hidden at the stand-in", () -> me.presence == 0);
        awaitPresence(bobPeer, me, "0");
        until("own state hidden", () -> (Integer) Phone.field(phone.own(), "state2") == -1);
        phone.buddyListMenu("我的状态", "在线");
        until("online at the stand-in", () -> me.presence == 400);
        awaitPresence(bobPeer, me, "400");
        until("own state online", () -> (Integer) Phone.field(phone.own(), "state2") == 400);
    }
}
