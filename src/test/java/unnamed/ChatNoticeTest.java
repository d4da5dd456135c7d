package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The notices of the chat list on a fresh app: a number registers on its first start, against a
 * stand-in whose configuration announces a newer client.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatNoticeTest {
    static final String MOBILE = "13900000001";
    static standin.Server server;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("standin.version", "3.7.0");
        server = standin.Server.start(0, 0);
        phone = Phone.loggedIn(server, MOBILE);
        // after the registration: the welcome guide, the offer to fill in the profile (否), suggestions
        boolean[] asked = {false};
        phone.until("the buddy list", () -> {
            Object top = phone.floater();
            if (top != null && "否".equals(Phone.field(top, "rightLabel"))) {
                phone.key(Phone.SOFT2);
                asked[0] = true;
            }
            if (phone.onPage("WhatsNewPage")) phone.soft("确定");
            if (phone.onPage("AddFriendPage2") && "跳过".equals(Phone.call(phone.page(), "getRightText"))) phone.key(Phone.SOFT2);
            return asked[0] && phone.onPage("BuddyListPage") && phone.floater() == null;
        });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** The stand-in welcomes a new number with a system message; 查看详情 opens its link, 删除 removes it. */
    @Test
    @Order(1)
    void readASystemMessageOpenItsLinkAndDeleteIt() {
        String user = server.state().byMobile(MOBILE).sid;
        // both notices in before the list is walked (the one that comes later goes on top, selected)
        phone.until("the welcome and the upgrade notice", () -> phone.sessions().stream().anyMatch(saying("服务号为" + user))
                && phone.sessions().stream().anyMatch(saying("又出新版本")));
        phone.openChat(saying("服务号为" + user));
        phone.awaitPage("ChatPage");
        assertEquals(10, Phone.call(phone.chat(), "getType"));
        phone.soft("选项");
        phone.pick("查看详情");
        assertEquals(1, phone.platformRequests.size(), phone.platformRequests.toString());
        assertTrue(phone.platformRequests.get(0).endsWith("/wap/?sid=" + user), phone.platformRequests.get(0));
        phone.soft("选项");
        phone.pick("删除");
        phone.until("the welcome deleted", () -> phone.onPage("ChatWindowPage")
                && phone.sessions().stream().noneMatch(saying("服务号为")));
    }

    /** The config announces 3.7.0, so the chat list has the upgrade notice; "接收短信" (361) sends the link to the own number. */
    @Test
    @Order(2)
    void theUpgradeReminderSendsTheLinkBySms() {
        phone.openChat(saying("又出新版本了"));
        phone.awaitPage("UpgradeReminderDialog");
        assertEquals("接收短信", Phone.call(phone.page(), "getLeftText"));
        phone.keyBeforeAnswer(server, Phone.SOFT1); // it leaves the page, which would clear a quicker answer's dialog
        phone.until("the answer", () -> phone.floater() != null);
        assertEquals("发送成功", phone.dialogText());
        phone.key(Phone.SOFT1);
        String from = "sip:12520@" + server.state().domain;
        phone.until("the SMS with the link", () -> phone.session(from) != null);
        String sms = Phone.texts(phone.session(from)).get(0);
        assertTrue(sms.contains("3.7.0") && sms.contains("/wap/"), sms);
    }

    /** The chats whose text holds this. */
    static Predicate<Object> saying(String text) {
        return s -> Phone.texts(s).toString().contains(text);
    }
}
