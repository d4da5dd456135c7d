package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The login page and the account jobs, on a phone whose one-click login the service refuses (its number
 * is unknown to the gateway), so the first start ends on the login page.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {
    static final String ALICE = "13800000001", BOB = "13800000002";
    static standin.Server server;
    static standin.User alice, bob;
    static Phone phone;
    /**
     * Takes the config request of the start that test 12 cancels and never answers. It stays open: closed, it
     * would fail that request, which the ended app's threads send again 5 s later, to the stand-in by then.
     */
    static ServerSocket silent;

    /** Fills in the login page's account and password fields, ticks 隐身登录 if asked, and presses 登录. */
    static void login(String account, String password, boolean hidden) {
        phone.keys(Phone.UP, Phone.UP, Phone.UP).edit(account);
        phone.key(Phone.DOWN).edit(password);
        if (hidden) phone.keys(Phone.DOWN, Phone.FIRE);
        phone.key(Phone.SOFT2);
    }

    static String loginField(String name) {
        return (String) Phone.call(Phone.field(phone.page(), name), "getText");
    }

    /** Waits for the dialog, checks that its message matches and presses the soft key. */
    static void answer(String message, int softKey) {
        assertTrue(phone.waitFor(() -> phone.dialogText() != null, 10000), "no dialog on " + phone.page());
        assertTrue(Phone.matches(message, phone.dialogText()), phone.dialogText());
        phone.key(softKey);
    }

    /**
     * Waits until the app has handled its login reply (and, on a start with the saved password, the config
     * reply after it, which a logout would otherwise cancel into a "登录失败" dialog) and shows the page.
     */
    static void loggedInOn(String page) {
        assertTrue(phone.waitFor(() -> (Boolean) Phone.call(phone.home(), "isLoggedIn")
                && !(Boolean) Phone.field(phone.home(), "autoLoginPending"), 10000), "not logged in");
        phone.awaitPage(page);
    }

    /** The first start: the one-click login is refused and 确定 leads to the login page. */
    static void refusedFirstStart() {
        assertTrue(phone.onPage("LoginWaitPage"));
        answer("请输入已开通…", Phone.SOFT1);
        phone.awaitPage("LoginPage");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        if (silent != null) silent.close();
    }

    @Test
    @Order(1)
    void theLoginPageRefusesEmptyFieldsAndOtherThanNumbers() throws Exception {
        server = standin.Server.start(0, 0);
        alice = server.state().addUser(ALICE, "Alice");
        bob = server.state().addUser(BOB, "Bob");
        server.state().oneClickMobile = null;
        phone = Phone.start(server.getHttpPort());
        refusedFirstStart();
        phone.key(Phone.SOFT2);
        answer("帐号不能为空，请输入！", Phone.SOFT2);
        login("138#", "x", false);
        answer("请输入已开通…", Phone.SOFT2);
        login(BOB, "", false);
        answer("密码不能为空，请输入！", Phone.SOFT2);
        assertTrue(phone.onPage("LoginPage"));
    }

    @Test
    @Order(3)
    void theResetPasswordPageSaysWhereToSendTheNewPassword() {
        phone.menu("重置密码");
        phone.awaitPage("ResetPasswordPage");
        assertTrue(((String) Phone.field(Phone.field(phone.page(), "label"), "text")).contains("12520050"));
        phone.key(Phone.SOFT2); // 返回
        phone.awaitPage("LoginPage");
    }

    @Test
    @Order(4)
    void aHiddenLoginWithTheServiceNumberIsSavedForTheNextStart() {
        login(bob.sid, "secret", true); // the service number
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, bob, null), 10000), "not logged in");
        assertEquals(0, server.state().visiblePresence(bob));
        loggedInOn("WhatsNewPage");
        phone.key(Phone.SOFT1);
        phone.awaitPage("BuddyListPage");
        assertEquals("3", phone.setting("16387"));
        assertEquals(bob.sid, phone.setting("16389"));
        assertEquals("secret", phone.setting("16386"));
        assertEquals("true", phone.setting("hidden-login"));
    }

    @Test
    @Order(5)
    void theNextStartLogsInWithTheSavedPassword() {
        Object before = server.state().connectionOf(bob);
        synchronized (server.state()) { // the stand-in answers the login only after the first page is seen
            phone = phone.restart(server.getHttpPort());
            assertTrue(phone.onPage("LoginWaitPage"));
        }
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, bob, before), 10000), "not logged in");
        loggedInOn("BuddyListPage");
    }

    @Test
    @Order(6)
    void aLoginElsewhereEndsThisOneUntilTheUserLogsInAgain() throws Exception {
        try (Peer other = Peer.login(server, BOB)) {
            Object elsewhere = server.state().connectionOf(bob);
            answer("您已从其他客户端登录", Phone.SOFT1); // 重新登录
            assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, bob, elsewhere), 10000), "not logged in again");
            assertNotNull(other.await(3, 52, 5000));
        }
        loggedInOn("BuddyListPage");
    }

    @Test
    @Order(7)
    void aLoginThatNeedsAVerificationCodeAsksForIt() {
        bob.verifyCodeRequired = true;
        Object before = server.state().connectionOf(bob);
        phone = phone.restart(server.getHttpPort());
        phone.awaitPage("VerifyCodePage");
        String first = picture(null);
        phone.focusOn("EditField").edit("WRONG");
        phone.key(Phone.SOFT1);
        answer("验证码输入有误，请重新输入", Phone.SOFT1);
        phone.awaitPage("VerifyCodePage");
        String second = picture(first);
        phone.focusOn("LabelButton").key(Phone.FIRE); // 看不清楚换一张
        String id = picture(second);
        String code;
        synchronized (server.state()) { // what the picture shows
            code = ((java.util.Map<?, ?>) Phone.field(server.state(), "verifyCodes")).get(id).toString();
        }
        phone.focusOn("EditField").edit(code);
        phone.key(Phone.SOFT1);
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, bob, before), 10000), "not logged in");
        bob.verifyCodeRequired = false;
        loggedInOn("BuddyListPage");
    }

    /** Waits until the verification page shows a picture other than the one named and returns its id. */
    static String picture(String previous) {
        java.util.function.Supplier<Object> id = () -> Phone.field(Phone.field(phone.agent(), "presence"), "avatarUrl");
        assertTrue(phone.waitFor(() -> "确定".equals(Phone.call(phone.page(), "getLeftText"))
                && id.get() != null && !id.get().equals(previous), 5000), "no new picture");
        return (String) id.get();
    }

    @Test
    @Order(8)
    void resettingTheSettingsLogsOutToTheLoginPage() {
        phone.menu("设置", "初始化设置");
        answer("点击确定可以初始化客户端的设置，这样可能解决一些因为本地记录带来的异常。这个操作会导致退出客户端，请重新启动即可。", Phone.SOFT1);
        phone.awaitPage("LoginPage");
        assertTrue(phone.waitFor(() -> !server.state().isOnline(bob), 5000), "still online");
        assertNull(phone.setting("hidden-login"));
        assertNull(phone.setting("16387"));
    }

    @Test
    @Order(9)
    void clearingTheLoginInfoEmptiesTheFieldsAndWhatIsSaved() {
        assertEquals(bob.sid, loginField("m_txtAccount"));
        assertEquals("secret", loginField("m_txtPassword"));
        phone.menu("清除登录信息");
        assertEquals("", loginField("m_txtAccount"));
        assertEquals("", loginField("m_txtPassword"));
        assertEquals("", phone.setting("16389"));
        assertEquals("", phone.setting("16399"));
    }

    @Test
    @Order(10)
    void clearingTheCacheMakesTheNextStartAFirstStartWhereAnUnknownNumberIsRefused() {
        bob.verifyCodeRequired = true; // a login whose config reply is stored, and back to the login page
        login(bob.sid, "secret", false);
        phone.awaitPage("VerifyCodePage");
        bob.verifyCodeRequired = false;
        phone.key(Phone.SOFT2);
        phone.awaitPage("LoginPage");
        phone.menu("清除缓存");
        answer("点击确定可以清除客户端缓存，这样可能解决一些因为本地记录带来的异常。", Phone.SOFT1);
        assertTrue(phone.waitFor(() -> phone.setting("hidden-login") == null && phone.setting("auto-login") == null, 5000));
        phone = phone.restart(server.getHttpPort());
        refusedFirstStart();
        assertEquals("true", phone.setting("auto-login"));
        login("799999", "secret", false);
        answer("请输入已开通…", Phone.SOFT1);
        phone.awaitPage("LoginPage");
    }

    @Test
    @Order(11)
    void theLoginPageLogsInWithThisPhonesNumber() {
        server.state().oneClickMobile = ALICE;
        phone.menu("本机号码登录");
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, null), 10000), "not logged in");
        loggedInOn("WhatsNewPage");
        phone.key(Phone.SOFT1);
        phone.awaitPage("BuddyListPage");
        assertEquals("1", phone.setting("16387"));
    }

    @Test
    @Order(12)
    void switchingTheAccountLogsOutAndClearsTheCache() {
        phone.menu("切换帐户");
        answer("确定要切换账号吗？（提示：切换账号将会清除本账号的缓存及本地保存的聊天记录）", Phone.SOFT1);
        phone.awaitPage("LoginPage");
        assertTrue(phone.waitFor(() -> !server.state().isOnline(alice), 5000), "still online");
        assertNull(phone.setting("16387"));
        assertNull(phone.setting("16396"));
    }

    @Test
    @Order(13)
    void exitAndCancelEndTheApp() throws Exception {
        phone.menu("退出");
        phone.until("the app ended", phone::ended); // the emulator ends it once its threads stopped
        silent = new ServerSocket(0);
        phone = phone.restart(silent.getLocalPort());
        assertTrue(phone.onPage("LoginWaitPage"));
        phone.key(Phone.SOFT2); // 取消
        phone.until("the app ended", phone::ended); // the emulator ends it once its threads stopped
    }

    @Test
    @Order(14)
    void quittingLogsOutAndEndsTheApp() {
        phone = phone.restart(server.getHttpPort());
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, null), 10000), "not logged in");
        loggedInOn("WhatsNewPage");
        phone.key(Phone.SOFT1);
        phone.written(); // the next start logs in with what this one stored
        phone.menu("退出");
        answer("确定要离开…", Phone.SOFT1);
        assertTrue(phone.waitFor(phone::ended, 5000));
        assertTrue(phone.waitFor(() -> !server.state().isOnline(alice), 5000), "still online");
    }

    @Test
    @Order(15)
    void unsubscribingEndsTheServiceAndTheApp() {
        phone = phone.restart(server.getHttpPort());
        assertTrue(phone.waitFor(() -> Phone.loggedInAnew(server, alice, null), 10000), "not logged in");
        loggedInOn("BuddyListPage");
        phone.menu("服务", "退订…");
        answer("…增值业务也将同时被退订", Phone.SOFT1);
        answer("…业务已退订成功！\n确定后退出…", Phone.SOFT1);
        phone.until("the app ended", phone::ended); // the emulator ends it once its threads stopped
        // the stand-in answers 306 before it takes the login away
        assertTrue(phone.waitFor(() -> !server.state().isOnline(alice), 5000), "still online");
        assertFalse(alice.subscribed);
    }
}
