package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The SMS features: scheduled SMS from the buddy list and from a chat, the pending
 * list (list, details, cancel, edit), the SMS treasury (tabs, pages, full text, edit, send to buddies) and a
 * treasury text inserted into a chat. The phone is in Beijing time, as the app assumes when it sends times.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmsTest {
    static standin.Server server;
    static standin.User me, bob, carol;
    static Peer bobApp;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        server = standin.Server.start(0, 0);
        me = server.state().addUser("13900000001", "me");
        bob = server.state().addUser("13900000002", "bob");
        carol = server.state().addUser("13900000003", "carol");
        server.state().makeBuddies(me, bob);
        server.state().makeBuddies(me, carol);
        for (int i = 4; i <= 11; i++) {
            server.state().makeBuddies(me, server.state().addUser("139000000" + (i < 10 ? "0" : "") + i, "buddy" + i));
        }
        bobApp = Peer.login(server, bob.mobile);
        phone = Phone.loggedIn(server, me.mobile).toBuddyList();
    }

    @AfterAll
    static void stop() {
        bobApp.close();
        server.stop();
    }

    /** 特色短信 → 定时短信: date, time, text and a buddy; 发送 sends 231 with the time in UTC; at that time bob gets the SMS. */
    @Test
    @Order(1)
    void aScheduledSmsIsComposedAndSentAtItsTime() throws Exception {
        openScheduledSms();
        phone.focusOn("LabelButton").key(Phone.FIRE);
        assertTrue(phone.onPage("ContactSelectForm"));
        phone.pickContacts(true, bob.uri);
        phone.key(Phone.SOFT1);
        assertEquals("接收人(1位)", Phone.field(Phone.field(phone.page(), "receiverItem"), "label"));
        phone.focusOn("EditField").edit("明天上午十点开会");
        Object date = Phone.field(phone.page(), "dateItem"), time = Phone.field(phone.page(), "timeItem");
        String local = Phone.call(date, "getYear") + "-" + Phone.call(date, "getMonth") + "-" + Phone.call(date, "getDay")
                + " " + Phone.call(time, "getHour") + ":" + Phone.call(time, "getMinute");
        phone.menu("发送");
        assertEquals("定时短信发送完毕！", phone.dialogText());
        phone.until("the SMS scheduled", () -> me.scheduledSms.size() == 1);
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("BuddyListPage"));
        openPendingList(1); // the SMS composed on the phone names its receiver
        assertEquals(List.of("bob"), rowNames());

        standin.User.ScheduledSms sms = me.scheduledSms.get(0);
        assertEquals("明天上午十点开会", sms.text);
        assertEquals(List.of(bob.uri), sms.recipients);
        assertEquals(new SimpleDateFormat("y-M-d H:m").parse(local), utc().parse(sms.time));

        synchronized (server.state()) {
            sms.time = utc().format(new java.util.Date(System.currentTimeMillis() - 60000));
        }
        standin.Packet got = bobApp.await(6, 0, 10000);
        assertNotNull(got);
        assertEquals("明天上午十点开会", got.tree().name);
        phone.until("the sent notice", () -> me.scheduledSms.isEmpty() && Phone.texts(phone.session("sip:-111111")).toString().contains("明天上午十点开会"));
    }

    /**
     * 短信管理 lists the pending SMS (232, and 233 for those not on the phone yet), 取消发送 cancels one (234), 编辑
     * fills the form again and 发送 saves it (235).
     */
    @Test
    @Order(2)
    void pendingSmsAreListedCancelledAndEdited() {
        seed("7001", "周末爬山", bob, carol);
        standin.User.ScheduledSms b = seed("7002", "下周见", carol);
        openPendingList(2);
        assertEquals(List.of("bob,carol", "carol"), rowNames());

        phone.menu("取消发送");
        phone.until("one row", () -> rows().size() == 1);
        assertEquals(List.of(b), me.scheduledSms);

        phone.menu("编辑");
        assertTrue(phone.onPage("ScheduledSmsPage"));
        assertEquals("下周见", Phone.call(Phone.field(phone.page(), "messageField"), "getText"));
        assertEquals("接收人(1位)", Phone.field(Phone.field(phone.page(), "receiverItem"), "label"));
        phone.focusOn("EditField").edit("下周一见");
        phone.menu("发送");
        assertEquals("定时短信发送完毕！", phone.dialogText());
        phone.until("the SMS saved", () -> b.version == 2);
        assertEquals("下周一见", b.text);
        assertEquals(List.of(carol.uri), b.recipients);
        phone.key(Phone.SOFT1);
        openPendingList(1); // the SMS edited on the phone names its receiver
        assertEquals(List.of("carol"), rowNames());
    }

    /** The chat toolbar's 定时短信 opens the form with the chat's peer as recipient; 发送 schedules it and returns to the chat. */
    @Test
    @Order(3)
    void aScheduledSmsFromAChatGoesToItsPeer() {
        synchronized (server.state()) {
            me.scheduledSms.clear();
        }
        phone.chatWith(bob, "发送消息").chatReady();
        phone.tool(4);
        assertTrue(phone.onPage("ScheduledSmsPage"));
        assertEquals("接收人(1位)", Phone.field(Phone.field(phone.page(), "receiverItem"), "label"));
        phone.focusOn("EditField").edit("记得带伞");
        phone.menu("发送");
        assertEquals("定时短信发送完毕！", phone.dialogText());
        phone.until("the SMS scheduled", () -> me.scheduledSms.size() == 1);
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("ChatPage"));
        assertEquals(List.of(bob.uri), me.scheduledSms.get(0).recipients);
        assertEquals("记得带伞", me.scheduledSms.get(0).text);
    }

    /** 短信宝典 on the buddy list: tabs and pages of texts (237); OK shows the full text, which is edited and sent to two buddies. */
    @Test
    @Order(4)
    void aTreasuryTextIsBrowsedEditedAndSentToBuddies() {
        phone.back().key(Phone.SOFT2);
        treasury(0, 10, "1 / 2");
        phone.until("the texts drawn", () -> ink(phone.screen()) > 100);
        phone.key('#');
        treasury(0, 2, "2 / 2");
        phone.key(Phone.RIGHT);
        treasury(1, 3, null);
        assertEquals("生日快乐！愿你的每一个愿望都能实现。", tabTexts(1).get(0));

        phone.key(Phone.FIRE);
        assertTrue(phone.onPage("MessageEditPage"));
        TextBox box = phone.key(Phone.FIRE).textBox();
        assertEquals("生日快乐！愿你的每一个愿望都能实现。", box.getString());
        phone.type(box.getString() + "——小明", "发送");
        assertTrue(phone.onPage("ContactSelectForm"));
        phone.pickContacts(true, bob.uri, carol.uri);
        phone.key(Phone.SOFT1);
        phone.awaitPage("ChatPage");
        standin.Packet got = bobApp.await(6, 0, 10000);
        assertNotNull(got);
        assertEquals("生日快乐！愿你的每一个愿望都能实现。——小明", got.tree().name);
        phone.until("carol's offline message", () -> !carol.offlineQueue.isEmpty());
        assertEquals(got.tree().name, carol.offlineQueue.get(0).text);
    }

    /** In a chat's text box, 短信宝典 → 确定 inserts the chosen text at the caret; 发送 sends it. */
    @Test
    @Order(5)
    void aTreasuryTextIsInsertedIntoAChat() {
        phone.chatWith(bob, "发送消息").chatReady();
        phone.key(Phone.FIRE).type("看这个：", "短信宝典");
        treasury(0, 10, "1 / 2");
        phone.key(Phone.DOWN).menu("确定");
        TextBox box = phone.textBox();
        assertEquals("看这个：春节快乐！祝你和家人团团圆圆，幸福美满。", box.getString());
        phone.command(box, "发送");
        standin.Packet got = bobApp.await(6, 0, 10000);
        assertNotNull(got);
        assertEquals("看这个：春节快乐！祝你和家人团团圆圆，幸福美满。", got.tree().name);
    }

    /** The form's checks: no recipient (no 发送), more recipients than the config allows, an empty text, a time in the past. */
    @Test
    @Order(6)
    void theFormRefusesWhatItCannotSend() {
        synchronized (server.state()) {
            me.scheduledSms.clear();
        }
        openScheduledSms();
        phone.key(Phone.SOFT1);
        assertEquals(List.of("短信管理"), phone.menuItems());
        phone.key(Phone.SOFT2);

        phone.focusOn("LabelButton").key(Phone.FIRE);
        List<String> nine = new ArrayList<>();
        for (standin.User u : server.state().buddiesOf(me)) if (nine.size() < 9) nine.add(u.uri);
        phone.pickContacts(true, nine.toArray(new String[0]));
        assertEquals("最多可选择8人", phone.dialogText());
        phone.key(Phone.SOFT1);
        assertEquals(8, ((Vector<?>) Phone.field(Phone.field(phone.page(), "listView"), "selectedKeys")).size());
        phone.key(Phone.SOFT1);
        assertEquals("接收人(8位)", Phone.field(Phone.field(phone.page(), "receiverItem"), "label"));

        phone.menu("发送");
        assertEquals("请输入定时短信内容", phone.dialogText());
        phone.key(Phone.SOFT1);

        phone.focusOn("EditField").edit("过去的时间");
        TextBox year = phone.focusOn("DateField").key(Phone.FIRE).key(Phone.FIRE).textBox();
        phone.type(String.valueOf(Integer.parseInt(year.getString()) - 1), "确定");
        phone.menu("发送");
        assertEquals("请设置比当前更晚的时间。", phone.dialogText());
        phone.key(Phone.SOFT1);
        assertTrue(me.scheduledSms.isEmpty());
    }

    /** Twice the stand-in's page size (10) of pending SMS: 233 asks for them page by page, and each one shows once. */
    @Test
    @Order(7)
    void aLongPendingListIsFetchedPageByPage() {
        Set<String> ids = new TreeSet<>();
        for (int i = 10; i < 30; i++) ids.add(seed("71" + i, "第" + i + "条", bob).id);
        openPendingList(20);
        Set<String> listed = new TreeSet<>();
        for (Object row : rows()) listed.add((String) Phone.field(Phone.field(row, "record"), "id"));
        assertEquals(ids, listed);
    }

    // ---------------------------------------------------------------- helpers

    static standin.User.ScheduledSms seed(String id, String text, standin.User... to) {
        standin.User.ScheduledSms s = new standin.User.ScheduledSms(id);
        s.time = utc().format(new java.util.Date(System.currentTimeMillis() + 2 * 86400000L));
        s.text = text;
        for (standin.User u : to) s.recipients.add(u.uri);
        synchronized (server.state()) {
            me.scheduledSms.add(s);
            me.scheduledVersion++;
        }
        return s;
    }

    /** The form of the times the app sends: UTC, "2026-5-1 9:30:00". */
    static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("y-M-d H:m:s");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static void openScheduledSms() {
        phone.back().menu("特色短信", "定时短信");
        assertTrue(phone.onPage("ScheduledSmsPage"));
    }

    /** 定时短信 → 短信管理, until the list holds so many rows and its options key works. */
    static void openPendingList(int n) {
        openScheduledSms();
        phone.key(Phone.SOFT1);
        synchronized (server.state()) { // the list comes after the page is set up (it blanks 选项 after asking for the list)
            phone.pick("短信管理");
        }
        phone.until("the pending list", () -> phone.onPage("PendingSmsPage") && rows().size() == n && "选项".equals(Phone.call(phone.page(), "getLeftText")));
    }

    /** How many dark pixels the screen's list area (below the tab row, above the soft keys) holds: the texts' ink. */
    static int ink(java.awt.image.BufferedImage screen) {
        int n = 0;
        for (int y = 60; y < 180; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                java.awt.Color c = new java.awt.Color(screen.getRGB(x, y));
                if (c.getRed() + c.getGreen() + c.getBlue() < 192) n++;
            }
        }
        return n;
    }

    /** Waits for page n of tab i of the SMS treasury: so many texts, the options key back, the page label (null: any). */
    static void treasury(int i, int n, String label) {
        phone.until("the texts", () -> phone.onPage("SmsTreasurePage") && tabTexts(i).size() == n
                && "选项".equals(Phone.call(phone.page(), "getLeftText")) && (label == null || label.equals(Phone.field(phone.page(), "tag"))));
    }

    /** The texts shown on tab i of the SMS treasury. */
    static List<String> tabTexts(int i) {
        List<String> out = new ArrayList<>();
        Object[] tabs = (Object[]) Phone.field(phone.page(), "tabs");
        if (tabs == null || (Integer) Phone.field(Phone.field(phone.page(), "tabBar"), "selected") != i) return out;
        for (Object item : Phone.children(tabs[i])) {
            if (item != Phone.field(tabs[i], "statusText")) out.add((String) Phone.call(item, "getText"));
        }
        return out;
    }

    static List<?> rows() {
        Object list = Phone.field(phone.page(), "messageList");
        return list == null ? List.of() : Phone.children(list);
    }

    static List<String> rowNames() {
        List<String> out = new ArrayList<>();
        for (Object row : rows()) out.add((String) Phone.call(row, "getName"));
        return out;
    }
}
