package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The buddy list's 设置 / 帮助 / 服务 menus and the suggestion pages, on one
 * app logged in as Alice. Bob is her buddy; Carol and Eve are Bob's buddies (people she may know);
 * Dave and Fay are strangers online.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {
    static standin.Server server;
    static standin.User alice, bob, carol, dave, eve, fay;
    static Phone phone;

    @BeforeAll
    static void logIn() throws Exception {
        server = standin.Server.start(0, 0);
        standin.State s = server.state();
        synchronized (s) {
            alice = s.addUser("13800000001", "Alice");
            bob = s.addUser("13800000002", "Bob");
            carol = s.addUser("13800000003", "Carol");
            dave = s.addUser("13800000004", "Dave");
            eve = s.addUser("13800000005", "Eve");
            fay = s.addUser("13800000006", "Fay");
            s.makeBuddies(alice, bob);
            s.makeBuddies(bob, carol);
            s.makeBuddies(bob, eve);
            s.makeBuddies(carol, eve);
        }
        phone = Phone.loggedIn(server, alice.mobile);
        // Few buddies online: the welcome suggestions (p 27 with an empty list) come up over the guide.
        phone.toBuddyList();
    }

    /** After a failure, the next test starts from the buddy list again. */
    @AfterEach
    void backToTheBuddyList() {
        if (!phone.ended() && (!phone.onPage("BuddyListPage") || phone.floater() != null)) {
            Phone.call(Phone.field(phone.home(), "floaters"), "clearAll");
            Phone.call(phone.home(), "gotoPage", 2, null);
            phone.sync();
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    @Order(1)
    void soundAndVibrationFromTheMenuAndTheHeaderIcons() {
        phone.buddyListMenu("设置", "关闭声音");
        assertEquals("false", phone.setting("sound"));
        int[] icon = vibrateIcon();
        phone.tap(icon[0] - 14 + 6, icon[1] + 6); // the sound icon toggles
        assertEquals("true", phone.setting("sound"));
        phone.buddyListMenu("设置", "关闭振动");
        assertEquals("false", phone.setting("vibrate"));
        phone.buddyListMenu("设置", "开启振动");
        assertEquals("true", phone.setting("vibrate"));
        phone.tap(icon[0] + 6, icon[1] + 6); // the vibrate icon only turns it off
        assertEquals("false", phone.setting("vibrate"));
        phone.tap(icon[0] + 6, icon[1] + 6);
        assertEquals("false", phone.setting("vibrate"));
    }

    @Test
    @Order(2)
    void receiveOrBlockTheServiceSms() {
        phone.until("the SMS status from the profile push", () -> "0.0:0:0".equals(Phone.call(phone.own(), "getSmsStatus")));
        phone.buddyListMenu("设置", "屏蔽…");
        phone.until("SMS blocked", () -> "36500.0:0:0".equals(alice.smsOnlineStatus)
                && "36500.0:0:0".equals(Phone.call(phone.own(), "getSmsStatus")));
        phone.dismiss("保存成功");
        phone.buddyListMenu("设置", "接收…");
        phone.until("SMS received", () -> "0.0:0:0".equals(alice.smsOnlineStatus)
                && "0.0:0:0".equals(Phone.call(phone.own(), "getSmsStatus")));
        phone.dismiss("保存成功");
    }

    @Test
    @Order(3)
    void profileChecksTheNameTheAgeAndTheEmail() {
        String name = alice.nickname;
        phone.buddyListMenu("设置", "个人资料");
        assertTrue(phone.onPage("PersonalInfoPage"), "page " + phone.page());
        phone.edit(" ");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("姓名输入不合法"), phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.edit("Alice Liu");
        phone.key(Phone.SOFT1); // the birthday is still today: age 0
        assertTrue(phone.dialogText().contains("年龄应该在2-99之间"), phone.dialogText());
        phone.key(Phone.SOFT1);
        year(String.valueOf(java.time.LocalDate.now().getYear() - 100));
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("年龄应该在2-99之间"), phone.dialogText());
        phone.key(Phone.SOFT1);
        year("1990");
        focus("emailField");
        phone.edit("alice@example");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("邮箱格式不合法"), phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.key(Phone.SOFT2);
        assertTrue(phone.onPage("BuddyListPage"));
        assertEquals(name, alice.nickname, "nothing sent");
    }

    @Test
    @Order(4)
    void editedProfileIsSavedAndTheBuddiesSeeIt() throws Exception {
        try (Peer bobsPhone = Peer.login(server, bob.mobile)) {
            bobShows(400); // online: his presence push is in before the keys
            phone.buddyListMenu("设置", "个人资料");
            phone.edit("Alice Liu");
            focus("signatureField");
            phone.edit("在开会");
            year("1990");
            phone.key(Phone.FIRE).key(Phone.RIGHT).key(Phone.RIGHT).edit("31");
            phone.key(Phone.FIRE).key(Phone.RIGHT).edit("2"); // from a 31st to February: its last day
            focus("emailField");
            phone.edit("alice@example.com");
            phone.keyBeforeAnswer(server, Phone.SOFT1);
            assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
            phone.dismiss("保存成功");
            synchronized (server.state()) {
                assertEquals("Alice Liu", alice.nickname);
                assertEquals("在开会", alice.impresa);
                assertEquals("1990-02-28", alice.birthday);
                assertEquals("alice@example.com", alice.email);
            }
            phone.until("Bob seeing the new name and impresa", () -> bobsPhone.received().stream().anyMatch(p -> p.cmd == 3
                    && p.event() == 59 && "Alice Liu".equals(p.tree().get(0xC6, 0x83)) && "在开会".equals(p.tree().get(0xC6, 0x85))));
            phone.until("the own profile and the header", () -> "Alice Liu".equals(Phone.call(phone.own(), "getNickname"))
                    && "在开会".equals(Phone.call(phone.own(), "getIntro")) && "Alice Liu".equals(phone.sfield("PrinofenHomePage", "statusText")));
            phone.buddyListMenu("设置", "个人资料"); // opened again, it shows what was saved
            Object date = Phone.field(phone.page(), "birthdayField");
            assertEquals(alice.birthday, java.time.LocalDate.of((int) Phone.call(date, "getYear"), (int) Phone.call(date, "getMonth"),
                    (int) Phone.call(date, "getDay")).toString());
            assertEquals("alice@example.com", Phone.call(Phone.field(phone.page(), "emailField"), "getText"));
            phone.key(Phone.SOFT2);
            bobsPhone.close();
            bobShows(0);
        }
    }

    @Test
    @Order(5)
    void securitySettingsAreSavedAndShownAgain() {
        phone.buddyListMenu("设置", "安全设置");
        assertTrue(phone.onPage("PrivacySettingsPage"), "page " + phone.page());
        phone.key(Phone.FIRE); // 生日: public
        focus("presenceChoice");
        phone.key(Phone.FIRE);
        phone.pick("全部拒绝");
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        phone.until("the setting in the app", () -> "0".equals(Phone.call(phone.own(), "getAttribute", "buddy")));
        assertEquals("phone=0;email=0;birthday=1;contact=1;buddy=0;presence=1;", alice.permissions);
        phone.dismiss("保存成功");
        phone.buddyListMenu("设置", "安全设置");
        Object page = phone.page();
        assertTrue((boolean) Phone.field(Phone.field(page, "birthdayItem"), "checked"));
        assertFalse((boolean) Phone.field(Phone.field(page, "phoneItem"), "checked"));
        assertEquals("全部拒绝", Phone.call(Phone.field(page, "presenceChoice"), "getText"));
        phone.key(Phone.SOFT2);
    }

    @Test
    @Order(50)
    void peopleYouMayKnowAreListedAndOneIsAdded() {
        phone.buddyListMenu("添加好友", "可能认识的人");
        assertTrue(phone.onPage("AddFriendPage2"), "page " + phone.page());
        phone.until("the list", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
        assertEquals(List.of("Carol 有1个共同好友", "Eve 有1个共同好友"), rows());
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE); // untick Eve
        phone.key(Phone.SOFT2); // 加为好友
        assertTrue(phone.onPage("AddFriendPage"), "page " + phone.page());
        assertEquals(carol.sid, Phone.call(Phone.field(phone.page(), "numberInput"), "getText"));
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        phone.until("the add request (209)", () -> alice.relations.containsKey(carol.userId));
        assertFalse(alice.relations.containsKey(eve.userId));
        assertTrue(phone.onPage("AddFriendPage2"), "back on the list: " + phone.page());
        phone.dismiss("邀请已发送!");
        phone.menu("返回");
    }

    @Test
    @Order(51)
    void whoIsOnlineListsStrangersOnlineAndAddsThemAll() throws Exception {
        try (Peer d = Peer.login(server, dave.mobile); Peer f = Peer.login(server, fay.mobile)) {
            phone.buddyListMenu("添加好友", "看看谁在线");
            assertTrue(phone.onPage("AddFriendPage2"), "page " + phone.page());
            phone.until("the list", () -> "选项".equals(Phone.call(phone.page(), "getLeftText")));
            assertEquals(List.of("Dave", "Fay"), rows());
            phone.key(Phone.SOFT2); // 加为好友: both are ticked
            phone.until("one add request (209) each", () -> alice.relations.containsKey(dave.userId)
                    && alice.relations.containsKey(fay.userId));
            assertTrue(phone.dialogText().contains("邀请已发送"), phone.dialogText());
            phone.key(Phone.SOFT1);
            phone.menu("返回");
            phone.buddyListMenu("添加好友", "看看谁在线"); // both are contacts now: nobody to list
            phone.until("nobody listed", () -> texts(phone.page()).contains("在线好友查找失败"));
            phone.key(Phone.SOFT2);
            assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
        }
    }

    @Test
    @Order(8)
    void recommendTheAppBySms() {
        phone.buddyListMenu("推荐好友下载");
        assertTrue(phone.onPage("InvitePage"), "page " + phone.page());
        focus("phoneInput");
        phone.edit("13912345678");
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
        phone.dismiss("您的推荐提交成功");
        String[] r = server.state().recommendations.get(0);
        assertEquals(alice.userId, r[0]);
        assertEquals("13912345678", r[1]);
        assertEquals(alice.mobile.substring(0, 5), r[2], "the 我是 field starts with the own number");
    }

    @Test
    @Order(9)
    void recommendRefusesABadNumberAndReportsTheDailyLimit() {
        phone.buddyListMenu("推荐好友下载");
        focus("phoneInput");
        phone.edit("1391234");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("请输入有效的手机号"), phone.dialogText());
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("InvitePage"));
        phone.edit("13912345679");
        focus("nicknameInput");
        phone.edit(" ");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("请输入您的昵称"), phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.edit("Alice");
        server.state().recommendationsPerDay = 1;
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        phone.dismiss("发送超过限制");
        assertEquals(1, server.state().recommendations.size());
    }

    @Test
    @Order(20)
    void memberServicePortalOpensInTheBrowser() {
        phone.platformRequests.clear();
        phone.buddyListMenu("服务", "会员服务");
        assertEquals(1, phone.platformRequests.size(), phone.platformRequests.toString());
        assertTrue(phone.platformRequests.get(0).endsWith("/wap/portal/vip.action?do=layout&f=client0001&tp=v32"),
                phone.platformRequests.get(0));
    }

    @Test
    @Order(21)
    void helpPageAndBack() {
        phone.buddyListMenu("帮助", "说明");
        assertTrue(phone.onPage("HelpPage"), "page " + phone.page());
        assertTrue(texts(phone.page()).contains("按*键：查找好友"), texts(phone.page()));
        phone.key(Phone.SOFT2);
        assertTrue(phone.onPage("BuddyListPage"));
    }

    @Test
    @Order(22)
    void feedbackIsSentAndTooShortOneIsRefused() {
        phone.buddyListMenu("帮助", "我要反馈");
        assertTrue(phone.onPage("FeedbackPage"), "page " + phone.page());
        phone.edit("ok");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("最少要输入3个字符"), phone.dialogText());
        phone.key(Phone.SOFT1);
        phone.edit("好友列表很好用");
        phone.key(Phone.SOFT1);
        phone.until("the feedback at the stand-in", () -> server.state().feedback.size() == 1);
        String[] f = server.state().feedback.get(0);
        assertEquals(alice.userId, f[0]);
        assertEquals("好友列表很好用", f[2]);
        assertTrue(f[1].startsWith("J2ME-"), f[1]);
        assertTrue(phone.onPage("BuddyListPage"));
        assertTrue(phone.dialogText().contains("感谢您的宝贵意见"), phone.dialogText());
        phone.key(Phone.SOFT1);
    }

    @Test
    @Order(23)
    void aboutShowsTheVersion() {
        phone.buddyListMenu("帮助", "关于");
        String version = (String) phone.sfield("cn.com.prinofen.Prinofen", "CONFIG_ABOUT_VERSION");
        assertTrue(phone.dialogText().contains("版本号：" + version), phone.dialogText());
        phone.key(Phone.SOFT1);
        assertNull(phone.floater());
    }

    @Test
    @Order(98)
    void systemSettingsBackUndoesTheThemeShownWhilePicking() {
        Object normal = phone.sfield("Palette", "currentPalette");
        phone.buddyListMenu("设置", "系统设置");
        focus("themePicker");
        phone.key(Phone.FIRE);
        phone.pick("深蓝");
        assertNotSame(normal, phone.sfield("Palette", "currentPalette"), "shown at once");
        phone.key(Phone.SOFT2);
        assertTrue(phone.onPage("BuddyListPage"));
        assertSame(normal, phone.sfield("Palette", "currentPalette"));
        assertNull(phone.setting("skin"));
    }

    @Test
    @Order(99)
    void systemSettingsAreKeptAndHiddenLoginHidesTheNextLogin() throws Exception {
        Object log = phone.appClass("Conversation").getConstructor(String.class).newInstance("sip:700009@im.example");
        Phone.call(phone.agent(), "addAccount", log, 17);
        assertEquals(1, items(17));
        phone.buddyListMenu("设置", "系统设置");
        assertTrue(phone.onPage("SettingsPage"), "page " + phone.page());
        focus("stealthLogin");
        phone.key(Phone.FIRE);
        focus("fontPicker");
        phone.key(Phone.FIRE);
        phone.pick("大");
        focus("themePicker");
        phone.key(Phone.FIRE);
        phone.pick("夜间");
        focus("chatLogBox");
        phone.key(Phone.FIRE); // the local chat log: on by default, switched off
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
        assertTrue(phone.dialogText().contains("保存成功"), phone.dialogText());
        assertEquals("true", phone.setting("hidden-login"));
        assertEquals("大", phone.setting("font"));
        assertEquals("1", phone.setting("skin"));
        assertEquals("false", phone.setting("save-chat-log"));
        phone.until("the local chat log cleared (240)", () -> items(17) == 0);

        Object before = server.state().connectionOf(alice);
        phone = phone.restart(server.getHttpPort());
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, before), 15000), "logged in again");
        assertEquals(0, alice.presence, "hidden");
        assertSame(phone.sfield("UiComponent", "LARGE_FONT"), phone.sfield("UiComponent", "currentFont"));
    }

    @Test
    @Order(100)
    void systemSettingsAreSavedAfterSwitchingAccount() {
        phone.toBuddyList();
        phone.buddyListMenu("切换帐户");
        phone.soft("确定");
        phone.awaitPage("LoginPage");
        phone.menu("本机号码登录");
        phone.toBuddyList();
        phone.buddyListMenu("设置", "系统设置");
        phone.key(Phone.SOFT1);
        assertTrue(phone.dialogText().contains("保存成功"), phone.dialogText());
    }

    // ------------------------------------------------------------------ helpers

    /** Moves the focus down to the page's field of that name. */
    static void focus(String field) {
        Object target = Phone.field(phone.page(), field);
        for (int i = 0; i < 30 && Phone.call(phone.page(), "getCurrentItem") != target; i++) phone.key(Phone.DOWN);
        assertSame(target, Phone.call(phone.page(), "getCurrentItem"), field);
    }

    /** Sets the year of the profile page's birthday: OK edits the date, OK again opens the year's box. */
    static void year(String year) {
        focus("birthdayField");
        phone.key(Phone.FIRE).edit(year);
    }

    /** Waits until Alice's app shows Bob with that presence (400 online, 0 offline). */
    static void bobShows(int presence) {
        phone.until("Bob's presence " + presence, () -> (int) Phone.call(phone.contact(bob), "getCode") == presence);
    }

    /** The rows of a suggestion page: name, and the common-buddies line when there is one. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        Object page = phone.page();
        for (int i = 0; i < (int) Phone.call(page, "getChildCount"); i++) {
            Object row = Phone.call(page, "getChild", i);
            String more = (String) Phone.call(Phone.field(row, "primaryText"), "getText");
            rows.add(Phone.call(Phone.field(row, "label"), "getText") + (more == null || more.isEmpty() ? "" : " " + more));
        }
        return rows;
    }

    /** The texts of a component and everything in it. */
    static String texts(Object c) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Phone.call(c, "getText")).append('\n');
        } catch (IllegalArgumentException e) {
            // not a text
        }
        try {
            int n = (int) Phone.call(c, "getChildCount");
            for (int i = 0; i < n; i++) sb.append(texts(Phone.call(c, "getChild", i)));
        } catch (IllegalArgumentException e) {
            // no children
        }
        return sb.toString();
    }

    /** How many items of that type the app keeps (17 = the local chat log). */
    static int items(int type) {
        Object[] all = (Object[]) Phone.call(phone.agent(), "getAccounts", type);
        return all == null ? 0 : all.length;
    }

    /** Top-left corner of the vibrate icon in the header (the sound icon is 14 px to its left). */
    static int[] vibrateIcon() {
        int width = (int) Phone.field(phone.home(), "width");
        int contentTop = (int) phone.sfield("PrinofenHomePage", "contentTop");
        return new int[] {width * 8 / 9 - 12, contentTop - 9 >> 1};
    }
}
