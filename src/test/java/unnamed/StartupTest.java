package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Starting the app on a phone whose number has the service: the one-click login, its saved settings, and starts after. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {
    static final String MOBILE = "13800000001";
    static standin.Server server;
    static standin.User alice;
    static Phone phone;

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void firstStartLogsInOneClickAndSavesTheDefaults() throws Exception {
        server = standin.Server.start(0, 0);
        alice = server.state().addUser(MOBILE, "Alice");
        server.state().oneClickMobile = MOBILE;
        synchronized (server.state()) { // the stand-in answers the login only after the first page is seen
            phone = Phone.start(server.getHttpPort());
            assertTrue(phone.onPage("LoginWaitPage"));
        }
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, null), 10000), "not logged in");
        assertTrue(phone.waitFor(() -> "1".equals(phone.setting("16387")), 5000), "net type " + phone.setting("16387"));
        assertEquals("true", phone.setting("auto-login"));
        assertEquals("false", phone.setting("hidden-login"));
        assertEquals("true", phone.setting("sound"));
        assertTrue(phone.waitFor(() -> alice.uri.equals(Phone.field(Phone.field(phone.agent(), "presence"), "uri")), 5000));
    }

    @Test
    @Order(2)
    void theFirstLoginShowsTheWelcomeGuideOnce() {
        phone.awaitPage("WhatsNewPage");
        phone.key(Phone.SOFT1); // 确定
        assertTrue(phone.onPage("BuddyListPage"), "page " + phone.page());
        assertEquals("true", phone.setting("16396"));
    }

    @Test
    @Order(3)
    void theNextStartLogsInOneClickAtOnce() {
        Object before = server.state().connectionOf(alice);
        phone = phone.restart(server.getHttpPort());
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, before), 10000), "not logged in");
        phone.awaitPage("BuddyListPage");
    }

    @Test
    @Order(4)
    void aStartWithoutNetworkOffersARetry() throws Exception {
        Object before = server.state().connectionOf(alice);
        phone = phone.restart(Phone.closedPort());
        assertTrue(phone.waitFor(() -> phone.dialogText() != null, 30000), "no dialog");
        assertTrue(phone.dialogText().startsWith("登录失败！一键登录只支持cmwap接入点"), phone.dialogText());
        assertTrue(phone.onPage("LoginWaitPage"));
        System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
        phone.key(Phone.SOFT1); // 重试
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, before), 10000), "not logged in");
        phone.awaitPage("BuddyListPage");
    }

    @Test
    @Order(5)
    void aConnectionBrokenAfterLoginIsResumedWithoutAsking() throws Exception {
        assertTrue(phone.waitFor(() -> (Boolean) Phone.call(phone.home(), "isLoggedIn"), 5000));
        standin.ClientConnection broken = server.state().connectionOf(alice);
        ((java.net.Socket) Phone.field(broken, "socket")).setSoLinger(true, 0); // a reset, as a broken network gives
        broken.close();
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, broken), 10000), "not logged in again");
        assertNull(phone.dialogText());
        assertTrue(phone.onPage("BuddyListPage"));
    }
}
