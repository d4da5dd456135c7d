package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The notices of the chat list on a fresh app: a number registers on its first start, against a
 * stand-in whose configuration announces a newer client (jobs 62, 67).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatNoticeTest {
    static final String MOBILE = "13900000001";
    static standin.Server server;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        server.state().latestClientVersion = "3.7.0";
        phone = Phone.loggedIn(server, MOBILE);
        ChatTest.phone = phone;
        // after the registration: the welcome guide, the offer to fill in the profile (否), suggestions
        boolean[] asked = {false};
        phone.waitFor(() -> {
            if (top() != null && "否".equals(Phone.field(top(), "rightLabel"))) {
                phone.key(Phone.SOFT2);
                asked[0] = true;
            }
            if (phone.onPage("WhatsNewPage")) ChatTest.soft("确定");
            if (phone.onPage("AddFriendPage2") && "跳过".equals(Phone.call(phone.page(), "getRightText"))) phone.key(Phone.SOFT2);
            return asked[0] && phone.onPage("BuddyListPage") && top() == null;
        }, 10000);
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Job 62: the stand-in welcomes a new number with a system message; 查看详情 opens its link, 删除 removes it. */
    @Test
    @Order(1)
    void readASystemMessageOpenItsLinkAndDeleteIt() {
        assertTrue(phone.waitFor(() -> ChatTest.session("sip:-111111") != null, 3000));
        String user = server.state().byMobile(MOBILE).sid;
        open(s -> ChatTest.texts(s).toString().contains("服务号为" + user));
        assertEquals(10, Phone.call(ChatTest.chat(), "getType"));
        ChatTest.soft("选项");
        ChatTest.menu("查看详情");
        assertEquals(1, phone.platformRequests.size(), phone.platformRequests.toString());
        assertTrue(phone.platformRequests.get(0).endsWith("/wap/?sid=" + user), phone.platformRequests.get(0));
        ChatTest.soft("选项");
        ChatTest.menu("删除");
        assertTrue(phone.waitFor(() -> phone.onPage("ChatWindowPage"), 2000));
        assertTrue(ChatTest.sessions().stream().noneMatch(s -> ChatTest.texts(s).toString().contains("服务号为")));
    }

    /** Job 67: the config announces 3.7.0, so the chat list has the upgrade notice; "接收短信" (361) sends the link to the own number. */
    @Test
    @Order(2)
    void theUpgradeReminderSendsTheLinkBySms() {
        open(s -> ChatTest.texts(s).toString().contains("又出新版本了"));
        assertTrue(phone.onPage("UpgradeReminderDialog"), "page " + phone.page());
        ChatTest.soft("接收短信");
        assertTrue(phone.waitFor(() -> top() != null, 3000));
        assertEquals("发送成功", Phone.call(Phone.call(top(), "getChild", 0), "getText"));
        phone.key(Phone.SOFT1);
        String from = "sip:12520@" + server.state().domain;
        assertTrue(phone.waitFor(() -> ChatTest.session(from) != null, 3000));
        String sms = ChatTest.texts(ChatTest.session(from)).get(0);
        assertTrue(sms.contains("3.7.0") && sms.contains("/wap/"), sms);
    }

    /** Key 5 (unread messages) opens the chat list; moves to the chat the test picks and opens it with OK. */
    static void open(java.util.function.Predicate<Object> which) {
        phone.waitFor(() -> (Integer) Phone.field(phone.home(), "unreadCount") > 0, 2000);
        if (!phone.onPage("ChatWindowPage")) phone.key('5');
        assertTrue(phone.onPage("ChatWindowPage"), "page " + phone.page());
        Object list = Phone.field(phone.page(), "chatList");
        for (int i = 0; i < 10 && !which.test(Phone.field(Phone.call(list, "getSelectedItem"), "message")); i++) {
            phone.key(Phone.DOWN);
        }
        assertTrue(which.test(Phone.field(Phone.call(list, "getSelectedItem"), "message")));
        phone.key(Phone.FIRE);
    }

    /** The dialog or menu on top, or null. */
    static Object top() {
        Object fl = Phone.field(phone.home(), "floaters");
        int n = (Integer) Phone.call(fl, "getChildCount");
        return n == 0 ? null : Phone.call(fl, "getChild", n - 1);
    }
}
